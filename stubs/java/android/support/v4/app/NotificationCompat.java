// Replacement for the support library's android.support.v4.app.NotificationCompat (the members GcmService calls),
// handing on to the framework's android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context _context) {
			builder = new Notification.Builder(_context);
		}

		public Builder setSmallIcon(int _icon) {
			builder.setSmallIcon(_icon);
			return this;
		}

		public Builder setContentTitle(CharSequence _title) {
			builder.setContentTitle(_title);
			return this;
		}

		public Builder setContentText(CharSequence _text) {
			builder.setContentText(_text);
			return this;
		}

		public Builder setStyle(Style _style) {
			// A null style throws NullPointerException here; the support library's setStyle
			// accepts null and drops the style.
			builder.setStyle(_style.style);
			return this;
		}

		public Builder setVibrate(long[] _pattern) {
			builder.setVibrate(_pattern);
			return this;
		}

		public Builder setAutoCancel(boolean _autoCancel) {
			builder.setAutoCancel(_autoCancel);
			return this;
		}

		public Builder setContentIntent(PendingIntent _intent) {
			builder.setContentIntent(_intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public abstract static class Style {
		final Notification.Style style;

		Style(Notification.Style _style) {
			style = _style;
		}
	}

	public static class BigTextStyle extends Style {

		public BigTextStyle() {
			super(new Notification.BigTextStyle());
		}

		public BigTextStyle bigText(CharSequence _text) {
			((Notification.BigTextStyle) style).bigText(_text);
			return this;
		}
	}
}
