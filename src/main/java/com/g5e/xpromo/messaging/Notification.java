/*
 * An immutable holder for the display fields of a push notification, built through the nested
 * NotificationBuilder. The builder collects optional values in any order. createNotification then
 * copies them into the private final fields of a new Notification, which exposes each one through
 * a getter. Any field may be null. The Boolean, Long and Integer fields use boxed types so that an
 * unset value stays null rather than becoming false or zero.
 */
package com.g5e.xpromo.messaging;

import android.net.Uri;

public class Notification {
    /**
     * Gets notification title
     */
    private final String title;

    /**
     * Gets notification body
     */
    private final String body;


    /**
     * The icon as given, stored as text and not resolved to a resource here.
     */
    private final String icon;

    /**
     * Gets color of the icon
     */
    private final String color;

    /**
     * Gets sound to be played when notification displayed
     */
    private final String sound;

    /**
     * Gets notification tag
     */
    private final String tag;

    /**
     * Gets action to be performed when the notification is clicked
     */
    private final String clickAction;

    /**
     * Gets channel ID which should be set for the notifications.
     */
    private final String channelId;

    /**
     * Gets sticky value for notification
     */
    private final Boolean sticky;

    /**
     * Gets event time of notification
     */
    private final Long eventTime;

    /**
     * Gets local only value of notification
     */
    private final Boolean localOnly;

    /**
     * Gets notification priority for the notification
     */
    private final Integer notificationPriority;

    /**
     * Whether the default sound is requested; null when the builder never set it.
     */
    private final Boolean defaultSound;

    /**
     * Gets visibility value for the notification
     */
    private final Integer visibility;

    /**
     * Gets notification count
     */
    private final Integer notificationCount;

    /**
     * Gets image URL
     */
    private final Uri image;

    /**
     * Gets key of the string resource which have translation to be shown in client's language for notification title
     */
    private final String titleLocKey;

    /**
     * Gets arguments if any in string resource for notification title
     */
    private final String[] titleLocArgs;

    /**
     * Gets key of the string resource which have translation to be shown in client's language for notification body
     */
    private final String bodyLocKey;

    /**
     * Gets arguments if any in string resource for notification body
     */
    private final String[] bodyLocArgs;

    /**
     * Assigns the twenty arguments in order with no checks, so every field accepts null. The
     * parameter order must match the call in createNotification exactly.
     */
    public Notification(String title, String body, String icon, String color, String sound,
                         String tag, String clickAction, String channelId,
                         Boolean sticky, Long eventTime, Boolean localOnly,
                         Integer notificationPriority, Boolean defaultSound, Integer visibility,
                         Integer notificationCount, Uri image, String titleLocKey,
                         String[] titleLocArgs, String bodyLocKey, String[] bodyLocArgs) {
        this.title = title;
        this.body = body;
        this.icon = icon;
        this.color = color;
        this.sound = sound;
        this.tag = tag;
        this.clickAction = clickAction;
        this.channelId = channelId;
        this.sticky = sticky;
        this.eventTime = eventTime;
        this.localOnly = localOnly;
        this.notificationPriority = notificationPriority;
        this.defaultSound = defaultSound;
        this.visibility = visibility;
        this.notificationCount = notificationCount;
        this.image = image;
        this.titleLocKey = titleLocKey;
        this.titleLocArgs = titleLocArgs;
        this.bodyLocKey = bodyLocKey;
        this.bodyLocArgs = bodyLocArgs;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public String getSound() {
        return sound;
    }

    public String getTag() {
        return tag;
    }

    public String getClickAction() {
        return clickAction;
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * Returns null when sticky was never set. Unboxing that result straight into a boolean would
     * throw NullPointerException, so callers need a null check.
     */
    public Boolean getSticky() {
        return sticky;
    }

    /**
     * The same rule applies to eventTime: a null Long means not set, not time zero.
     */
    public Long getEventTime() {
        return eventTime;
    }

    public Boolean getLocalOnly() {
        return localOnly;
    }

    /**
     * Priority, visibility and count are Integers, so null tells an unset value apart from an
     * explicit 0.
     */
    public Integer getNotificationPriority() {
        return notificationPriority;
    }

    public Boolean getDefaultSound() {
        return defaultSound;
    }

    public Integer getVisibility() {
        return visibility;
    }

    public Integer getNotificationCount() {
        return notificationCount;
    }

    public Uri getImage() {
        return image;
    }

    public String getTitleLocKey() {
        return titleLocKey;
    }

    public String[] getTitleLocArgs() {
        return titleLocArgs;
    }

    public String getBodyLocKey() {
        return bodyLocKey;
    }

    public String[] getBodyLocArgs() {
        return bodyLocArgs;
    }

    /**
     * A mutable builder whose fields all start as null. Each setter stores its argument and
     * returns the same builder, so calls can be chained. For example, new
     * NotificationBuilder().setTitle("Hi").setBody("Sale").createNotification() yields a
     * Notification with title "Hi", body "Sale" and null in every other field.
     */
    public static class NotificationBuilder {
        private String title;
        private String body;
        private String icon;
        private String color;
        private String sound;
        private String tag;
        private String clickAction;
        private String channelId;
        private Boolean sticky;
        private Long eventTime;
        private Boolean localOnly;
        private Integer notificationPriority;
        private Boolean defaultSound;
        private Integer visibility;
        private Integer notificationCount;
        private Uri image;
        private String titleLocKey;
        private String[] titleLocArgs;
        private String bodyLocKey;
        private String[] bodyLocArgs;

        public NotificationBuilder(){}

        /**
         * Calling a setter again overwrites the earlier value; the last call before
         * createNotification wins.
         */
        public NotificationBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public NotificationBuilder setBody(String body) {
            this.body = body;
            return this;
        }

        public NotificationBuilder setIcon(String icon) {
            this.icon = icon;
            return this;
        }

        public NotificationBuilder setColor(String color) {
            this.color = color;
            return this;
        }

        public NotificationBuilder setSound(String sound) {
            this.sound = sound;
            return this;
        }

        public NotificationBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public NotificationBuilder setClickAction(String clickAction) {
            this.clickAction = clickAction;
            return this;
        }

        public NotificationBuilder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /**
         * Passing null resets sticky to unset.
         */
        public NotificationBuilder setSticky(Boolean sticky) {
            this.sticky = sticky;
            return this;
        }

        public NotificationBuilder setEventTime(Long eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public NotificationBuilder setLocalOnly(Boolean localOnly) {
            this.localOnly = localOnly;
            return this;
        }

        public NotificationBuilder setNotificationPriority(Integer notificationPriority) {
            this.notificationPriority = notificationPriority;
            return this;
        }

        public NotificationBuilder setDefaultSound(Boolean defaultSound) {
            this.defaultSound = defaultSound;
            return this;
        }

        public NotificationBuilder setVisibility(Integer visibility) {
            this.visibility = visibility;
            return this;
        }

        public NotificationBuilder setNotificationCount(Integer notificationCount) {
            this.notificationCount = notificationCount;
            return this;
        }

        /**
         * Takes a Uri, unlike the string fields, so any parsing of an image address must happen
         * before this call.
         */
        public NotificationBuilder setImage(Uri image) {
            this.image = image;
            return this;
        }

        public NotificationBuilder setTitleLocKey(String titleLocKey) {
            this.titleLocKey = titleLocKey;
            return this;
        }

        /**
         * Title arguments are stored separately from titleLocKey, and nothing here checks that the
         * two are set together.
         */
        public NotificationBuilder setTitleLocArgs(String[] titleLocArgs) {
            this.titleLocArgs = titleLocArgs;
            return this;
        }

        public NotificationBuilder setBodyLocKey(String bodyLocKey) {
            this.bodyLocKey = bodyLocKey;
            return this;
        }

        public NotificationBuilder setBodyLocArgs(String[] bodyLocArgs) {
            this.bodyLocArgs = bodyLocArgs;
            return this;
        }

        /**
         * Each call builds a fresh Notification from the current values, so one builder can
         * produce several notifications. Later setter calls reassign the builder's fields without
         * changing notifications already built.
         */
        public Notification createNotification() {
            // The arguments are positional and ten of them are Strings, so swapping two, such as
            // title and body, still compiles. Keep this list in the constructor's order.
            return new Notification(title, body, icon, color, sound, tag, clickAction, channelId,
                    sticky, eventTime, localOnly, notificationPriority, defaultSound, visibility,
                    notificationCount, image, titleLocKey, titleLocArgs, bodyLocKey, bodyLocArgs);
        }
    }
}
