/*
 * Static helpers that sit between the app's screens and the Android device, grouped into a few
 * concerns. ROM and region detection runs once, when the class first loads, through reflection on
 * the MIUI build class; the results fix the expected phone-number length. Contact lookup and
 * pinyin helpers turn phone numbers and names into display names and index letters. The
 * phone-number helpers format, validate and gate the entry field. Pinyin results are cached, and
 * the double-click guard keeps its last click time, in static fields shared by all callers without
 * locking.
 */
package com.mi.misupport.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.misupport.R;
import com.mi.misupport.base.GlobalData;
import com.mi.misupport.base.MiSupportApplication;
import com.mi.misupport.dialog.MyAlertDialog;
import com.mi.misupport.manager.CallManager;
import com.mi.misupport.pinyin.HanziToPinyin;
import com.mi.misupport.pinyin.HanziToPinyin.Token;
import com.mi.misupport.pinyin.PinyinUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CommonUtils {

	public static final String TAG = CommonUtils.class.getSimpleName();

	public static final int FAST_DOUBLE_CLICK_INTERVAL = 500;
	/**
	 * Worked out once, when the class loads. These two must stay above PHONE_NUM_LENGTH, because
	 * static fields are set in the order they are written.
	 */
	public static boolean IS_INDIA = isIndia();
	public static boolean IS_GLOBAL = isGlobal();
	//对于印度，电话号码变为10位
    private static final int PHONE_NUM_LENGTH_CN = 11;
    private static final int PHONE_NUM_LENGTH_INDIA = 10;
    /**
     * India numbers have 10 digits; everywhere else 11 is assumed.
     */
    private static final int PHONE_NUM_LENGTH = CommonUtils.IS_INDIA ? PHONE_NUM_LENGTH_INDIA : PHONE_NUM_LENGTH_CN;
    /**
     * The two extra places hold the spaces that phoneNumTextChanged inserts, for example "138 1234
     * 5678" is 13 characters.
     */
    public static final int PHONE_NUM_EDITTEXT_LENGTH = PHONE_NUM_LENGTH + 2;
	/**
	 * Keyed by a name's first character only, so names sharing a first character share one entry.
	 */
	private static HashMap<Character, String> mPinyinCache = new HashMap<Character, String>();
	/**
	 * Updated only when a click is let through, so rapid repeated taps keep comparing against the
	 * last accepted one.
	 */
	private static long sLastClickTime = 0;

	private static final String REGIN_INDIA = "IN";
	private static final String REGIN_CN = "CN";
	private static final String METHOD_GET_REGION = "getRegion";
	private static final String IS_BUILD_GLOBAL_FIELD = "IS_GLOBAL_BUILD";
	private static final String CLASS_NAME_BUILD = "miui.os.Build";

	/**
	 * Returns true when less than 500 ms has passed since the last accepted click. A rejected
	 * click does not reset the timer.
	 */
	public static boolean isFastDoubleClick() {
		long currenTime = System.currentTimeMillis();
		if (currenTime - sLastClickTime < FAST_DOUBLE_CLICK_INTERVAL) {
			return true;
		} else {
			sLastClickTime = currenTime;
			return false;
		}
	}
	
	/**
	 * Decides MIUI purely by whether the named package is installed. A missing package raises
	 * NameNotFoundException, which leaves the result false.
	 */
	public static boolean isMIUIRom(final Context context) {
		boolean result = false;
		final String strMiuiAppPkg = "com.miui.cloudservice";
		try {
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(strMiuiAppPkg, PackageManager.GET_CONFIGURATIONS);
			if (packageInfo != null) {
				result = true;
			}
		} catch (final PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static boolean isIntentAvailable(final Context context, final Intent intent) {
		final PackageManager packageManager = context.getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Decides MIUI by whether any activity resolves the MIUI permission-editor action, as a
	 * default-category match.
	 */
	public static boolean isMIUI(final Context context) {
		boolean result = false;

		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setAction("miui.intent.action.APP_PERM_EDITOR");
		if (isIntentAvailable(context, intent)) {
			result = true;
		}
		return result;
	}

	public static boolean isChineseSimCard(Context context) {
		return REGIN_CN.equalsIgnoreCase(getCountryISOFromSimCard(context));
	}

	public static String getCountryISOFromSimCard(Context context) {
		final TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimCountryIso();

	}

	/**
	 * The first non-empty SIM country is saved under the "country" preference and reused after
	 * that. An empty or null SIM value is not saved, so the SIM is asked again on the next call.
	 * The result is always uppercase and never null.
	 */
	public static String getCountryISO(Context context) {
		String country = PreferenceUtils.getSettingString(context, "country","");
		if (TextUtils.isEmpty(country)) {

			country = getCountryISOFromSimCard(context);
			if (country == null) {
				country = "";
			}

			if (!TextUtils.isEmpty(country)) {
				PreferenceUtils.setSettingString(context, "country",country);
			}
		}

		return country.toUpperCase();
	}
	private static final String[] PHONES_PROJECTION = new String[] {
            "display_name", "data1", "raw_contact_id", "data2" };

	/**
	 * 根据电话号码获取联系人的姓名
	 *
	 */
	public static String getContactNameFromPhoneBook(String phoneNum) {
		String contactName = "";

		// An empty number shows a toast and returns "" without querying.
		if (TextUtils.isEmpty(phoneNum)) {
			Toast.makeText(GlobalData.app(),  R.string.empty_phone, Toast.LENGTH_SHORT).show();
			return contactName;
		}

		// Strips a leading "+86" so the filter query and the comparison below use the same form.
		phoneNum = getPhoneNumWithoutArea(phoneNum);

        Uri filterUri = Uri.parse("content://com.android.contacts/data/phones/filter/" + phoneNum);
        ContentResolver cr = GlobalData.app().getContentResolver();
        Cursor cursor = cr.query(filterUri,
                new String[] {
                     Data.DATA1,Contacts.DISPLAY_NAME,
                },
                null,
                null,
                null);
		// Without a cursor, as when the provider is unavailable, the name stays empty.
		if (cursor == null) {
			return contactName;
		}
		// Only the first matching row is checked. Its number, with spaces and "+86" removed, must
		// equal the input exactly, or the name stays "".
		if (cursor.moveToFirst()) {
			// 获取该号码对应联系人的姓名
			String contactNumber = cursor.getString(cursor
					.getColumnIndex(Data.DATA1));
			contactNumber = getPhoneNumWithoutArea(contactNumber.replaceAll(" ", ""));
			phoneNum = phoneNum.replaceAll(" ", "");
			if (phoneNum.equals(contactNumber)) {
				contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
			}
		}
		cursor.close();

		// A contact whose display name is just the number counts as having no name.
		if (contactName.equals(phoneNum)) {
			contactName = "";
		}

		return contactName;
	}

	private static String getPhoneNumWithoutArea(String phoneNum){
		if (phoneNum.length() < 3) {
			return phoneNum;
		}
		String headNum = phoneNum.substring(0, 3);
		if (headNum.equals("+86")) {
			phoneNum = phoneNum.substring(3);
		}
		return phoneNum;
	}
	

	/**
	 * Orders names by their first-hanzi pinyin. Any value containing "#" sorts after every value
	 * without one, for example "#" against "A" gives 1. Otherwise the default-locale Collator
	 * decides. A null pinyin is treated as "".
	 */
	public static int sortName(String LocalName1, String LocalName2) {

		String firstHanziPinyin1 = PinyinUtils.getFirstHanziPinyinByName(LocalName1);
		String firstHanziPinyin2 = PinyinUtils.getFirstHanziPinyinByName(LocalName2);
		int result;
		if (firstHanziPinyin1 == null) {
			firstHanziPinyin1 = "";
		}
		if (firstHanziPinyin2 == null) {
			firstHanziPinyin2 = "";
		}

		if (firstHanziPinyin1.contains("#") && !firstHanziPinyin2.contains("#")) {

			result = 1;
		} else if (!firstHanziPinyin1.contains("#")
				&& firstHanziPinyin2.contains("#")) {

			result = -1;

		} else {

			result = Collator.getInstance()
					.compare(firstHanziPinyin1, firstHanziPinyin2);
		}

		return result;
	}
	
	
	/**
	 * Returns the uppercased pinyin of the trimmed name's first character, or "#" for a null or
	 * blank name.
	 */
	public static String getPinyinByName(String name) {
		if (name == null) {
			return "#";
		}

		name = name.trim();

		String pinyin;

		if (TextUtils.isEmpty(name)) {
			// 首字母没有的话也占位为‘#’
			return "#";
		}

		char cn = name.charAt(0);

		// A cached value is returned as is, including "#".
		if (mPinyinCache.containsKey(cn)) {

			try {
				return mPinyinCache.get(cn);

			} catch (NullPointerException e) {

				MiLog.e(e);
			}
		}

		// Only the first character is converted, so the result describes that character alone.
		pinyin = hanziToPinyin(String.valueOf(cn)).toUpperCase();
		if (TextUtils.isEmpty(pinyin)) {

			pinyin = "#";

		} else {

			// Any result that does not start with A–Z, such as a digit or symbol, is stored as
			// "#". This lets sorting and indexing group such names together.
			char init = pinyin.charAt(0);
			if ((init < 'A') || (init > 'Z'))
				pinyin = "#";
		}

		// The cache is never cleared or bounded; it grows by at most one entry per distinct first
		// character.
		mPinyinCache.put(cn, pinyin);

		return pinyin;
	}

	/**
	 * Reduces getPinyinByName to one char, A–Z or '#'.
	 */
	public static char getFirstLetterByName(String name) {

		String pinYin = getPinyinByName(name);
		return getFirstLetterFromPinyin(pinYin);
	}

	/**
	 * 获得汉字的拼音
	 * 
	 * @param source
	 *            汉字
	 * @return 每个字的全拼 如果是怪字，则返回小写的原字
	 */
	public static String hanziToPinyin(String source) {
		StringBuilder sbFullPinyin = new StringBuilder();
		ArrayList<Token> listToken = null;
		// 进行支持多音字的中文转拼音
		listToken = HanziToPinyin.getInstance().get(source);
		// Each token's target is appended followed by a space, so a non-empty result always ends
		// in a space.
		if (listToken != null && listToken.size() > 0) {
			for (Token aToken : listToken) {
				sbFullPinyin.append(aToken.target);
				sbFullPinyin.append(" ");
			}
		}
		// When no token produced text, the source itself is returned in lowercase.
		if (TextUtils.isEmpty(sbFullPinyin)) {
			// 获取拼音失败 返回小写的原字
			return source.toLowerCase(Locale.ENGLISH);
		} else {
			return sbFullPinyin.toString().toLowerCase(Locale.ENGLISH);
		}
	}

	private static char getFirstLetterFromPinyin(String pinyin) {
		char rv = '#';
		if (!TextUtils.isEmpty(pinyin)) {
			char init = pinyin.toUpperCase().charAt(0);
			if ((init >= 'A') && (init <= 'Z'))
				rv = init;
		}
		return rv;
	}

	/**
	 * A match is tried only from the first position where keyword's first character occurs. Any
	 * later mismatch ends the search. So "xac" matches "ac" but "abac" does not. A keyword longer
	 * than value is always false; an empty keyword always matches.
	 */
	public static boolean match(String value, String keyword) {
		boolean result = false;
		if (value == null || keyword == null || keyword.length() > value.length()) {
			return result;
		}

		int i = 0;
		int j = 0;

		while ((i < value.length()) && (j < keyword.length())) {
			if (keyword.charAt(j) == value.charAt(i)) {
				i++;
				j++;
			} else {
				if (j > 0)
					break;
				i++;
			}
		}

		if (j == keyword.length()) {
			result = true;
		}

		return result;
	}

	public static boolean isChineseLocale() {
		return Locale.CHINA.toString().equalsIgnoreCase(
				Locale.getDefault().toString())
				|| Locale.CHINESE.toString().equalsIgnoreCase(
						Locale.getDefault().toString());
	}

	/**
	 * Looks up the MIUI telephony class, gets its default instance through a static getDefault(),
	 * then calls getOppositeNumber(Context) with the application instance. Any of the four caught
	 * reflection failures is logged and gives "".
	 */
	public static String getOppositeNumberInOffHook() {
		try {
			Class<?> cl = Class.forName("miui.telephony.TelephonyManager");
			Class[] argsCl = new Class[] { Context.class };

			Method getDefaultMethod = cl.getMethod("getDefault");
			Object instance = getDefaultMethod.invoke(null, (Object[]) null);

			Method getOppositeNumberMethod = cl.getMethod("getOppositeNumber",
					argsCl);
			return (String) getOppositeNumberMethod.invoke(instance,
					new Object[] { MiSupportApplication.getInstance() });
		} catch (ClassNotFoundException e) {
			MiLog.e(e);
		} catch (InvocationTargetException e) {
			MiLog.e(e);
		} catch (NoSuchMethodException e) {
			MiLog.e(e);
		} catch (IllegalAccessException e) {
			MiLog.e(e);
		}

		return "";

	}

	/**
	 * True only in the off-hook state, that is, during an active or dialing call, not while
	 * ringing.
	 */
	public static boolean isOnCalling() {
		TelephonyManager tm = (TelephonyManager) MiSupportApplication
				.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	/**
	 * Counts characters after removing spaces, so "138 1234 5678" with phoneLength 11 is correct.
	 * Any exception, including a null field, is logged and gives false.
	 */
	public static boolean isPhoneEditCorrect(EditText phoneEt, int phoneLength) {
		boolean isCorrect = false;
		try {
			if (phoneEt.getText().toString().replaceAll(" ", "").length() == phoneLength) {
				isCorrect = true;
			} else {
				isCorrect = false;
			}
		} catch (Exception e) {
			MiLog.e(TAG, "isPhoneEditCorrect exception:", e);
		}
		return isCorrect;
	}

	public static void setBtnEditNetworkStatus(TextView btn, EditText edit, boolean status) {
		// Nothing happens if either view is null. The button is enabled only when the field holds
		// exactly PHONE_NUM_LENGTH non-space characters and status is true. Otherwise the button
		// is disabled, its text is reset to "OK" and the field is re-enabled for editing.
		if (btn != null && edit != null)
			if (isPhoneEditCorrect(edit, PHONE_NUM_LENGTH) && status) {
				btn.setEnabled(true);
			} else {
				btn.setEnabled(false);
				btn.setText(R.string.ok);
				edit.setEnabled(true);
			}
	}

	/**
	 * Does nothing for a null activity.
	 */
	public static void showBreakAssistanceDialog(final Activity activity, final boolean isActivityFinish){
		if(activity != null) {
            final MyAlertDialog myAlertDialog = new MyAlertDialog(activity);
			myAlertDialog.setMessage(activity.getString(R.string.assist_out_message));
			myAlertDialog.setPositiveButton(activity.getString(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hangs up through CallManager before dismissing. Either button also finishes
                    // the activity when isActivityFinish is set.
                    CallManager.getInstance().hangUpCall();
                    myAlertDialog.dismiss();
                    if(isActivityFinish) {
						activity.finish();
					}
                }
            });
			myAlertDialog.setNegativeButton(activity.getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myAlertDialog.dismiss();
                    if(isActivityFinish) {
						activity.finish();
					}
                }
            });
			// With cancel turned off, back-press and outside taps do nothing, so the user must
			// pick one of the two buttons.
			myAlertDialog.setCancelable(false);
            myAlertDialog.show();
        }
    }


	/**
	 * Null when reflection fails, which gives false.
	 */
	private static boolean isIndia() {
        String region = getRegion();
        return !TextUtils.isEmpty(region)
                && REGIN_INDIA.equals(region);
    }

	private static boolean isGlobal() {
		boolean isGlobal = false;
		try {
			Class clazz = Class.forName(CLASS_NAME_BUILD);
			Field field = clazz.getField(IS_BUILD_GLOBAL_FIELD);
			// The field is static, so the object passed to getBoolean is ignored. If the class or
			// field is missing, the exception is logged and the result is false.
			isGlobal = field.getBoolean(clazz);
		} catch (Exception e) {
			MiLog.e(TAG, "isGlobal Exception", e);
		}
		return isGlobal;
	}

    private static String getRegion() {
        String region = null;
        try {
            Class<?> clazz = Class.forName(CLASS_NAME_BUILD);
            Method method = clazz.getMethod(METHOD_GET_REGION);
            // Lets the call go ahead even if the method is not public. The region is read from the
            // static method with no arguments.
            method.setAccessible(true);
            region = (String)method.invoke(null);
			MiLog.i(TAG, "region\u3000= " + region);
        } catch (Exception e) {
            MiLog.e(TAG, "isIndia Exception", e);
        }
        return region;
    }

	/**
	 * Reformats the field into groups of 3-4-4 with spaces at positions 3 and 8, and moves the
	 * cursor so it stays after the typed digit. Meant to be called from a TextWatcher's
	 * onTextChanged with that callback's start and before.
	 */
	public static void phoneNumTextChanged(EditText phoneNumEdit, CharSequence s, int start, int before){
		if (phoneNumEdit == null || s == null || s.length() == 0){
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			// Spaces are dropped, except one already sitting at position 3 or 8, which is kept as
			// the group separator.
			if (i == 3 || i== 8 || s.charAt(i) != ' ') {
				sb.append(s.charAt(i));
				// When the builder reaches length 4 or 9 without a separator, a space is inserted
				// before the last character. For example, typing "1381" becomes "138 1".
				if ((sb.length() == 4 || sb.length() == 9)
						&& sb.charAt(sb.length()-1) != ' ') {
					sb.insert(sb.length()-1, ' ');
				}
			}
		}
		// Only a changed string is written back. Without this check, setText would trigger the
		// watcher again and loop forever.
		if (!sb.toString().equals(s.toString())) {
			int index = start + 1;
			// If a separator now sits at the edit point, the cursor skips past it on insertion
			// (before == 0) or steps back over it on deletion. For example, typing the 4th digit
			// at start 3 gives index 5, after "138 1".
			if (sb.charAt(start)== ' ') {
				if (before == 0) {
					index++;
				} else {
					index--;
				}
			} else {
				if (before == 1) {
					index--;
				}
			}
			phoneNumEdit.setText(sb.toString());
			phoneNumEdit.setSelection(index);
		}
	}
}
