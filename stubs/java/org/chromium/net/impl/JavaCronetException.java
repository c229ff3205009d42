// Stand-in for the Cronet engine (not served on a JVM): the error onFailed receives when
// java.net, the upload provider or a callback fails.
package org.chromium.net.impl;

import org.chromium.net.CronetException;

final class JavaCronetException extends CronetException {
    JavaCronetException(String message, Throwable cause) {
        super(message, cause);
    }
}
