/*
 * Lets the default Pushwoosh activity launch for a push message run, then passes that message as
 * JSON to the shared Util instance.
 */
package com.g5e.pgpl;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

public class PGPLNotificationServiceExtension extends NotificationServiceExtension {

    @Override
    protected void startActivityForPushMessage(PushMessage message) {

        super.startActivityForPushMessage(message);

        // Runs after the superclass call, so the message is forwarded only once the default launch
        // step has returned.
        Util.GetInstance().OnPushReceived(message.toJson());

    }
}
