package stubs;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for the device's C2DM service: answers a REGISTER service intent with a REGISTRATION
 * broadcast holding a new registration id (or the error set for the next one), UNREGISTER with
 * `unregistered`, and delivers messages as RECEIVE broadcasts with the `testdata` extra.
 */
public class C2dmService {
	static final String PREFIX = "com.google.android.c2dm.intent.";

	final Context context;
	String nextError = null;
	public volatile String lastRegistrationId = null;

	public C2dmService(Context context) {
		this.context = context;
	}

	/** Makes the next registration fail with the given error, e.g. SERVICE_NOT_AVAILABLE. */
	public void failNextRegistration(String error) {
		nextError = error;
	}

	/** Handles a service intent meant for C2DM; false when it is not one. */
	public boolean handle(Intent intent) {
		String action = intent.getAction();
		if (action == null || !action.startsWith(PREFIX))
			return false;
		System.out.println("C2DM: " + action + " " + intent.getExtras());
		Intent answer = new Intent(PREFIX + "REGISTRATION");
		if (action.equals(PREFIX + "REGISTER")) {
			if (nextError != null) {
				answer.putExtra("error", nextError);
				nextError = null;
			} else {
				lastRegistrationId = "APA91-" + UUID.randomUUID();
				answer.putExtra("registration_id", lastRegistrationId);
			}
		} else if (action.equals(PREFIX + "UNREGISTER")) {
			answer.putExtra("unregistered", context.getPackageName());
		} else {
			return false;
		}
		send(answer);
		return true;
	}

	/** Delivers a message to the app, as the device does when one arrives. */
	public void deliver(String payload) {
		Intent message = new Intent(PREFIX + "RECEIVE");
		message.putExtra("testdata", payload);
		send(message);
	}

	void send(Intent intent) {
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
