/*
 * Util is one shared object of Android helpers for a game app: Play Store links and sharing, a
 * connectivity check, dialogs, Calendar formatting, background HTTP POST and FCM sends, key-value
 * and message storage through DatabaseHelper, drawing a grid of lines onto a bitmap, a blocking
 * sleep, sound playback, system bar visibility and numbered logging. Its only state is the single
 * instance and logCounter. isConnectingToInternet also writes the global Config.SHOW_AD, and
 * openPlayStore calls it first. Most methods catch every exception and return quietly, so a
 * failure shows up only as a missing effect or a null result.
 */
package com.alrorex.helper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dam.indonesia.R;
import com.alrorex.chat.POST2FCM;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Lint NewApi warnings are off for the whole class, so API-level checks such as the SDK_INT test
 * in drawGameLogo have to be kept by hand.
 */
@SuppressLint("NewApi")
public class Util {

	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance always
	 * returns this object, so every caller shares one logCounter.
	 */
	private static Util instance = new Util();
	private int logCounter = 0;
	private String TAG = "@Util";

	/**
	 * Private, so the static field is the only place an instance is made.
	 */
	private Util() {
		logCounter = 0;
	}

	public static Util getInstance() {
		return instance;
	}

	/// -----------------------------------------------------------------------------------

	public double[] getArray(double startx, double starty, double endx, double endy) {
		// A segment is packed as {startx, starty, endx, endy}; drawGameLogo reads indices 0 to 3
		// in this order when it draws.
		double[] line = new double[4];
		line[0] = startx;
		line[1] = starty;
		line[2] = endx;
		line[3] = endy;
		return line;
	}

	/// -----------------------------------------------------------------------------------

	public String getGooglePlayStoreUrl(Context context) {
		// Find the google play store
		String applicationPackageName = context.getApplicationInfo().packageName;
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		// resolveActivity returns null when no installed app handles the market scheme, and then
		// the https store address is returned instead.
		Uri uri = Uri.parse("market://details?id=" + applicationPackageName);
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
		if (intent.resolveActivity(packageManager) != null) {
			return "market://details?id=" + applicationPackageName;
		} else {
			return "https://play.google.com/store/apps/details?id=" + applicationPackageName;
		}
	}

	/// -----------------------------------------------------------------------------------

	public boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns true at the first network whose state is CONNECTED; a null service or array
		// counts as offline.
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		// Reached only when no network is CONNECTED; Config.SHOW_AD is cleared here and this
		// method never sets it back to true.
		Config.SHOW_AD = false;
		return false;
	}

	/// -----------------------------------------------------------------------------------

	/**
	 *
	 * Share application from the context specified
	 *
	 * @param context
	 *            context
	 * @param isViaFacebook
	 *            whether or not via facebook
	 * @param message
	 *            message to share
	 */
	public void shareApp(Context context, boolean isViaFacebook, String message) {
		// Any exception, such as no activity able to handle the intent, is swallowed, so the call
		// returns with nothing shown.
		try {
			final String appPackageName = context.getPackageName();
			// The shared text is always this app's store link; message is used only as the subject
			// on the non-Facebook path.
			String ShareMessage = "https://play.google.com/store/apps/details?id=" + appPackageName;

			Intent sharingIntent = null;
			if (isViaFacebook) {
				sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, ShareMessage);// to share

				boolean facebookAppFound = false;
				// Lists the activities that accept a text/plain SEND and pins the intent to the
				// first whose lowercased package name starts with com.facebook.katana.
				List<ResolveInfo> matches = context.getPackageManager()
						.queryIntentActivities(sharingIntent, 0);
				for (ResolveInfo info : matches) {
					if (info.activityInfo.packageName.toLowerCase().startsWith("com.facebook.katana")) {
						sharingIntent.setPackage(info.activityInfo.packageName);
						facebookAppFound = true;
						break;
					}
				}

				// As fallback, launch sharer.php in a browser
				if (!facebookAppFound) {
					String sharerUrl = "https://www.facebook.com/sharer/sharer.php?u=" + ShareMessage;
					sharingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharerUrl));
				}
				context.startActivity(sharingIntent);
			} else {
				sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, message);

				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, ShareMessage);
				// The chooser lets the user pick any app that takes text/plain, titled "Share
				// via".
				context.startActivity(Intent.createChooser(sharingIntent, "Share via"));
			}
		} catch (Exception e) {
		}
	}

	/// -----------------------------------------------------------------------------------

	/**
	 * Open play store from the context.
	 *
	 * @param context
	 *            context
	 * @param packageName
	 *            package name of app.
	 */
	public void openPlayStore(Context context, String packageName) {
		// Checks connectivity first, which can also clear Config.SHOW_AD as a side effect.
		if (!isConnectingToInternet(context)) {
			Toast.makeText(context, "Require internet connection", Toast.LENGTH_SHORT).show();
		} else {
			try {
				try {
					// Tries the market URI first; ActivityNotFoundException means no store app, so
					// the web page is opened instead.
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException anfe) {
					String evaluation = "";
					String appPackageName = context.getPackageName();
					// Only when the target package is this app is the #details-reviews fragment
					// added to the web URL.
					if (packageName.equals(appPackageName))
						evaluation = "#details-reviews";
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://play.google.com/store/apps/details?id=" + packageName + "" + evaluation)));
				}
			} catch (Exception e) {
				// Also catches a failure of the web fallback, so the user always gets a toast
				// instead of a crash.
				Toast.makeText(context, "Failed to open in google play store", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/// -----------------------------------------------------------------------------------

	/**
	 * Show progress dialog in screen of the context specified.
	 *
	 * @param context
	 *            context
	 * @param message
	 *            message to show
	 */
	public ProgressDialog showProgress(Context context, String message) {
		// Shown at once; the caller owns the returned dialog and must dismiss it.
		ProgressDialog pDialog = new ProgressDialog(context);
		pDialog.setMessage(message);
		pDialog.show();
		return pDialog;
	}

	/// -----------------------------------------------------------------------------------

	public void showConsentDialog(Context context, String title, String message, final String buttonLabel1,
								  final String buttonLabel2, final CustomListener cl) {
		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setTitle(title);
			// The message is parsed as HTML so links inside it render as links.
			adb.setMessage(Html.fromHtml(message));
			adb.setPositiveButton(buttonLabel1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
					// The listener receives the label of the clicked button, so callers tell the
					// buttons apart by label; two equal labels cannot be told apart.
					if (cl != null) {
						cl.onActionCompleted(buttonLabel1);
					}
				}
			});
			adb.setNegativeButton(buttonLabel2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					dialog.dismiss();
					if (cl != null) {
						cl.onActionCompleted(buttonLabel2);
					}
				}
			});
			AlertDialog info = adb.create();
			// Touching outside does not close the dialog, but the back key still can, and that
			// path calls no listener.
			info.setCanceledOnTouchOutside(false);
			info.setIcon(android.R.drawable.ic_dialog_info);
			info.show();
			((TextView) info.findViewById(android.R.id.message))
					.setMovementMethod(LinkMovementMethod.getInstance());
			return;
		} catch (Exception e) {
		}
	}

	/// -----------------------------------------------------------------------------------

	public String time2String(Calendar cal) {
		// Builds hh:mm:ss AM/PM with zero padding; for 13:05:09 HOUR is 1, giving "01:05:09 PM",
		// and for 00:30:00 HOUR is 0, giving "12:30:00 AM".
		String time = "";

		// HOUR is the 12-hour field, 0 to 11; 0 is the twelve o'clock hour.
		if (cal.get(Calendar.HOUR) == 0) {
			time += "12";
		} else if (cal.get(Calendar.HOUR) < 10) {
			time += "0" + cal.get(Calendar.HOUR);
		} else {
			time += "" + cal.get(Calendar.HOUR);
		}

		if (cal.get(Calendar.MINUTE) < 10) {
			time += ":0" + cal.get(Calendar.MINUTE);
		} else {
			time += ":" + cal.get(Calendar.MINUTE);
		}

		if (cal.get(Calendar.SECOND) < 10) {
			time += ":0" + cal.get(Calendar.SECOND);
		} else {
			time += ":" + cal.get(Calendar.SECOND);
		}

		if (cal.get(Calendar.AM_PM) == Calendar.AM) {
			time += " AM";
		} else {
			time += " PM";
		}

		return time;
	}

	/// -----------------------------------------------------------------------------------

	public String date2String(Calendar cal) {
		String date;
		// Calendar.MONTH is 0 to 11 and indexes this array directly; day 7 of month index 2 gives
		// "07-Mar-" followed by the year.
		String[] sMonths = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
				"Nov", "Dec" };

		if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
			date = "0" + cal.get(Calendar.DAY_OF_MONTH);
		} else {
			date = "" + cal.get(Calendar.DAY_OF_MONTH);
		}
		date += "-" + sMonths[cal.get(Calendar.MONTH)];
		date += "-" + cal.get(Calendar.YEAR);
		return date;
	}

	/// -----------------------------------------------------------------------------------

	public String date2DateTime(Calendar cal) {
		String date;

		Calendar c = Calendar.getInstance();
		int curDay = c.get(Calendar.DAY_OF_MONTH);
		int curMonth = c.get(Calendar.MONTH);
		int curYear = c.get(Calendar.YEAR);
		int hisDay = cal.get(Calendar.DAY_OF_MONTH);
		int hisMonth = cal.get(Calendar.MONTH);
		int hisYear = cal.get(Calendar.YEAR);

		// A timestamp from today shows only its time; any other day gets the date, a space, then
		// the time, such as "07-Mar-" plus year plus " 01:05:09 PM".
		if (curYear == hisYear && curMonth == hisMonth && curDay == hisDay) {
			date = time2String(cal);
		} else {
			date = date2String(cal);
			date += " " + time2String(cal);
		}

		return date;
	}

	/// -----------------------------------------------------------------------------------

	/**
	 * User this API to make a http request.
	 *
	 * @param keys
	 *            keys to use for get values
	 * @param values
	 *            values to use for keys
	 * @param rcl
	 *            instance of {@link RequestCallBackListener} The implemented API usually
	 *            use to call method defined in {@link RequestCallBackListener}.
	 * @param callBackType
	 *            call back type to identify request.
	 */
	public void httpRequest(final String[] keys, final String[] values,
			final RequestCallBackListener rcl, final String callBackType) {
		// The request runs in doInBackground off the UI thread, and the result is handed to the
		// listener in onPostExecute on the UI thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... param) {
				try {
					JSONParser jParser = new JSONParser();

					// Building Parameters
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// keys and values are paired by index; a shorter values array throws, which is
					// caught, and the callback then gets null.
					for (int i = 0; i < keys.length; i++) {
						params.add(new BasicNameValuePair(keys[i], values[i]));
					}

					JSONObject jObj = jParser.makeHttpRequest(Config.URL, "POST", params);

					// check for success tag
					int success = jObj.getInt("success");

					// Only success equal to 1 yields the "info" string; any other value, a missing
					// field or any exception gives null.
					if (success == 1) {
						return jObj.getString("info");
					}
				} catch (Exception e) {
				}
				return null;
			}

			protected void onPostExecute(String msg) {
				if (rcl != null) {
					// info is parsed as a JSON object; if it is null or not an object the code
					// falls through, so the callback gets null for every kind of failure.
					if (msg != null) {
						try {
							rcl.onRequestCallBack(callBackType, new JSONObject(msg));
							return;
						} catch (Exception e) {

						}
					}
					rcl.onRequestCallBack(callBackType, null);
				}
			}
		}.execute(null, null, null);
	}

	/// -----------------------------------------------------------------------------------

	public void sendFCMNotification(final String title, final String message, final String opponentsToken) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Defaults to title plus ":Error"; an exception appends its message, and a
				// successful post replaces the whole string.
				String msg = title + ":" + "Error";
				try {
					msg = POST2FCM.post(title, message, opponentsToken);
				} catch (Exception ex) {
					msg += ":" + ex.getMessage();
				}
				return msg;
			}

			// The result is dropped here, so the caller never learns whether the send worked.
			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);

	}

	/// -----------------------------------------------------------------------------------

	/**
	 * Insert msg to the database and store it.
	 * 
	 * @param context
	 *            instance of context.
	 * @param sender
	 *            sender id.
	 * @param recipient
	 *            recipient id.
	 * @param message
	 *            message of to save.
	 * @param status
	 *            whether or not already read.
	 */
	public void insertMessage(Context context, String sender, String recipient, String message, int status) {
		try {
			DatabaseHelper mydb = new DatabaseHelper(context);
			// The inner catch lets close() run even when the insert throws.
			try {
				mydb.insertMessage(sender, recipient, message, status);
			} catch (Exception e) {
			}
			mydb.close();
		} catch (Exception e) {
		}
	}

	/// -----------------------------------------------------------------------------------

	public void setKeyValue(Context context, int actionType, String key, String value) {
		try {
			DatabaseHelper db = null;

			db = new DatabaseHelper(context);
			// 0 updates and 1 deletes; any other actionType opens and closes the database without
			// a change.
			switch (actionType) {
				case 0 :
					db.updateValueByKey(key, value);
					break;
				case 1 :
					db.deleteDataByKey(key);
					break;

			}
			// Inside the same try as the update or delete, so close() is skipped when either of
			// them throws.
			db.close();

		} catch (Exception e) {

		}
	}

	/// -----------------------------------------------------------------------------------

	public String getValueByKey(Context context, String key) {
		// No try here, unlike its neighbours: exceptions from DatabaseHelper reach the caller.
		DatabaseHelper db = null;

		db = new DatabaseHelper(context);
		String value = db.getValueByKey(key);
		db.close();
		return value;
	}

	/// -----------------------------------------------------------------------------------

	public void handleNotification(Context context, TextView notificationNumber) {
		int count = 0;
		try {
			DatabaseHelper mydb = new DatabaseHelper(context);
			// Counts message rows whose IS_READ column equals 1; that count drives the badge.
			String sql = "SELECT COUNT(" + mydb.SENDER + ") FROM " + mydb.TABLE_MESSAGE + " WHERE "
					+ mydb.IS_READ + "=1";
			Cursor cursor = mydb.execute(sql);

			// COUNT gives a single row; if the database step fails, count stays 0 and the badge is
			// hidden.
			if (cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
			cursor.close();
			mydb.close();
		} catch (Exception e) {
		}

		try {
			if (count == 0) {
				// INVISIBLE keeps the badge's layout space while hiding it.
				notificationNumber.setVisibility(View.INVISIBLE);
			} else {
				notificationNumber.setVisibility(View.VISIBLE);
				notificationNumber.setText("" + count);
			}
		} catch (Exception e) {

		}
	}

	/// -----------------------------------------------------------------------------------

	/**
	 * Draw game logo by using style specified from the attributes.
	 * 
	 * @param display
	 *            instance of display
	 * @param drawingImageView
	 *            image view to draw logo.
	 */
	@SuppressWarnings("deprecation")
	public void drawGameLogo(Display display, ImageView drawingImageView) {

		// Any exception, such as a zero-sized bitmap on a tiny display, is swallowed and leaves
		// the image unchanged.
		try {
			// With row = 5 the grid is 23 dx wide; lines holds 20 segments, each drawn once at the
			// end.
			int row = 5;
			double lines[][] = new double[20][4];
			Point screenSize = new Point();
			// getSize exists from HONEYCOMB_MR2; older devices use the width and height getters.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(screenSize);
			} else {
				screenSize.x = display.getWidth();
				screenSize.y = display.getHeight();
			}

			// The bitmap is 80% of the display width and 90% of its height.
			double width = screenSize.x * 0.8;
			double height = screenSize.y * 0.9;

			Bitmap img = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
			Canvas imgCanvas = new Canvas(img);
			drawingImageView.setImageBitmap(img);
			Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// use for straight line
			imgPaint.setStyle(Paint.Style.STROKE);
			imgPaint.setStrokeJoin(Paint.Join.ROUND);
			imgPaint.setStrokeCap(Paint.Cap.ROUND);
			imgPaint.setColor(Color.rgb(92, 87, 71));
			imgPaint.setStrokeWidth(4);

			// dx = width / 23 and dy = height / 43; for an 800 px width, dx is about 34.78, so the
			// 5.71 dx column step is about 198.6 px.
			double dx = width / (row * 4 + 3);
			double dy = height / 43.0;

			// Rows sit at y = 1.5 dy + 5 k dy for k = 0 to 8, with a 1 px margin at left and
			// right.
			double sx = 1;
			double sy = dy * 1.5;
			double ex = width - 1;
			double ey = sy;

			lines[0] = getArray(sx, sy, ex, ey);
			// Row 1 is inset by one column step at each end.
			sx += dx * 5.71;
			ex -= dx * 5.71;
			sy += dy * 5.0;
			ey = sy;
			lines[1] = getArray(sx, sy, ex, ey);

			// Full-width horizontal lines; sx/ex keep the inset values for line 7
			for (int i = 0; i < row; i++) {
				sy += dy * 5.0;
				ey = sy;
				lines[i + 2] = getArray(1, sy, width - 1, ey);
			}

			// Row 7 reuses the inset sx and ex left over from row 1.
			sy += dy * 5.0;
			ey = sy;
			lines[7] = getArray(sx, sy, ex, ey);

			// Row 8, the bottom row, is full width again.
			sx = 1;
			ex = width - 1;
			sy += dy * 5.0;
			ey = sy;
			lines[8] = getArray(sx, sy, ex, ey);

			// Five verticals join row 2 to row 6; for an 800 px width their x values are about 1,
			// 199.6, 398.2, 596.8 and 795.4.
			sx = 1;
			ex = 1;
			sy = dy * 1.5 + dy * 5.0 * 2;
			ey = dy * 1.5 + dy * 5.0 * 6;
			for (int i = 0; i < 5; i++) {
				lines[i + 9] = getArray(sx, sy, ex, ey);
				sx += dx * 5.71;
				ex = sx;
			}

			sx = 1;
			ex = width - 1;
			lines[14] = getArray(sx, sy, ex, ey);
			lines[15] = getArray(sx, ey, ex, sy);

			sy = dy * 1.5;
			ey = dy * 1.5 + dy * 5.0 * 4;
			lines[16] = getArray(sx, sy, ex, ey);
			lines[17] = getArray(sx, ey, ex, sy);

			sy += dy * 5.0 * 4;
			ey += dy * 5.0 * 4;
			lines[18] = getArray(sx, sy, ex, ey);
			lines[19] = getArray(sx, ey, ex, sy);

			sy = dy * 1.5;
			ex = 1 + dx * 5.71 * 2;
			sx = ex;
			lines[11] = getArray(sx, ey, ex, sy);

			// -----------------------------------------------
			for (int i = 0; i < lines.length; i++) {
				imgCanvas.drawLine((float) lines[i][0], (float) lines[i][1], (float) lines[i][2],
						(float) lines[i][3], imgPaint);
			}

		} catch (Exception e1) {
		}
	}

	/// -----------------------------------------------------------------------------------

	/**
	 * Put the thread to sleep specified period. In anther word this will block current thread
	 * before specified period.
	 * 
	 * @param sleepTimeInMilliseconds
	 *            time to sleep in mill-second.
	 */
	public void sleep(final int sleepTimeInMilliseconds) {
		// The caller blocks for the whole period because it joins the sleeping thread; an
		// interrupt during join is swallowed and returns early.
		final Thread timerTread = new Thread() {
			public void run() {
				try {
					Thread.sleep(sleepTimeInMilliseconds);
				} catch (Exception e1) {
				}
			}
		};

		timerTread.start();

		try {
			timerTread.join();
		} catch (Exception e1) {
		}
	}

	/// -----------------------------------------------------------------------------------

	/**
	 * Play sound according to the sound type. Play the sound only if <b>isSoundOn</b> parameter
	 * is true.
	 * 
	 * @param context
	 *            instance of context.
	 * @param isSoundOn
	 *            whether or not sound is on.
	 * @param type
	 *            0 for game move. 1 for kill. Any other value for time up.
	 */
	public void playSound(final Context context, boolean isSoundOn, final int type) {
		if (isSoundOn) {
			if (type == 0) {
				// new Handler() binds to the calling thread's Looper, so the caller needs one,
				// such as the main thread; it sits outside the try, so that error reaches the
				// caller.
				Handler h = new Handler();
				h.post(new Runnable() {
					@Override
					public void run() {
						try {
							MediaPlayer move_sound = MediaPlayer.create(context, R.raw.move_done);
							// Each player releases itself when playback ends; a null from create
							// is caught by the surrounding try.
							move_sound.setOnCompletionListener(MediaPlayer::release);
							move_sound.start();
						} catch (Exception e) {
						}
					}
				});
			} else if (type == 1) {
				Handler h = new Handler();
				h.post(new Runnable() {
					@Override
					public void run() {
						try {
							MediaPlayer kill_sound = MediaPlayer.create(context, R.raw.kill_sound);
							kill_sound.setOnCompletionListener(MediaPlayer::release);
							kill_sound.start();
						} catch (Exception e) {
						}
					}
				});
			} else {
				Handler h = new Handler();
				h.post(new Runnable() {
					@Override
					public void run() {
						try {
							MediaPlayer timeup_sound = MediaPlayer.create(context, R.raw.timeup_sound);
							timeup_sound.setOnCompletionListener(MediaPlayer::release);
							timeup_sound.start();
						} catch (Exception e) {
						}
					}
				});
			}
		}
	}

	/// -----------------------------------------------------------------------------------

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void hideSystemUI(Activity activity) {
		// Set the IMMERSIVE flag.
		// Set the content to appear under the system bars so that the content doesn't resize
		// when the system bars hide and show.
		activity.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	/// -----------------------------------------------------------------------------------

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void showSystemUI(Activity activity) {
		// Set the content to appear under the system bars so that the content doesn't resize when
		// the system bars hide and show.
		activity.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	/// -----------------------------------------------------------------------------------

	public void printLog(String tag, String msg) {
		// The count goes up before logging, so the first message reads "log#1. ".
		logCounter++;
		Log.i(tag, "log#" + logCounter + ". " + msg);
	}

	/// -----------------------------------------------------------------------------------

}
