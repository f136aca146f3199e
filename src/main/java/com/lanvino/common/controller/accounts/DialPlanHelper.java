package com.lanvino.common.controller.accounts;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.branding.EDialPlanElem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds dial plans from an account and rewrites dialed digits by matching a rule, stripping a
 * prefix and adding another.
 */
public class DialPlanHelper {

	/**
	 * One rule: match pattern, prefix to remove, prefix to add. Fields are public and may be set
	 * to null after construction.
	 */
	public static class DialPlan {
		public String match;
		public String remove;
		public String add;
		
		public DialPlan() {
			correctNulls();
		}
		
		/**
		 * A plan with any null field counts as empty; otherwise it is empty only when all three
		 * fields are blank after trimming.
		 */
		public boolean isEmpty() {
			if (match == null || remove == null || add == null) {
				return true;
			}
			if (!match.trim().isEmpty() || !remove.trim().isEmpty() || !add.trim().isEmpty()) {
				return false;
			}
			return true;
		}
		
		private void correctNulls() {
			if (match == null) {
				match = "";
			}
			if (remove == null) {
				remove = "";
			}
			if (add == null) {
				add = "";
			}
		}
		
		/**
		 * Comparison ignores case and first replaces nulls in both objects with empty strings, so
		 * it changes the fields of both.
		 */
		public boolean equals(Object obj) {
			boolean equal = false;
			if(obj instanceof DialPlan){
				DialPlan dp = (DialPlan) obj;
				dp.correctNulls();
				correctNulls();
				equal = dp.match.equalsIgnoreCase(match)
				   && dp.remove.equalsIgnoreCase(remove)
				   && dp.add.equalsIgnoreCase(add);
			}
			return equal;
		}
		
		/**
		 * Uses case-sensitive hash codes while equals ignores case, and throws if a field was set
		 * to null.
		 */
		public int hashCode() { 
		      return match.hashCode()-remove.hashCode()+add.hashCode();
		}
	}

	/*
	 * Converts all possible dial plan combinations to POJO-s
	 */
	public static List<DialPlan> getAllDialPlans(Account account) {
		// A null account yields an empty list rather than null.
		if (account == null) {
			return new ArrayList<DialPlan>();
		}
		
		List<DialPlan> ret = new ArrayList<DialPlan>();
		List<Byte> slots = new ArrayList<Byte>();
		
		// Fixed slots 1 to 8 are added only when their match is non-empty, so list positions can
		// shift when a slot is skipped.
		if (!TextUtils.isEmpty(account.getDpMatch1())) {
			DialPlan dp1 = new DialPlan();
			dp1.match = account.getDpMatch1();
			dp1.remove = account.getDpRemovePrefix1();
			dp1.add = account.getDpAddPrefix1();
			ret.add(dp1);
			slots.add((byte) 1);
		}
		if (!TextUtils.isEmpty(account.getDpMatch2())) {
			DialPlan dp2 = new DialPlan();
			dp2.match = account.getDpMatch2();
			dp2.remove = account.getDpRemovePrefix2();
			dp2.add = account.getDpAddPrefix2();
			ret.add(dp2);
			slots.add((byte) 2);
		}
		if (!TextUtils.isEmpty(account.getDpMatch3())) {
			DialPlan dp3 = new DialPlan();
			dp3.match = account.getDpMatch3();
			dp3.remove = account.getDpRemovePrefix3();
			dp3.add = account.getDpAddPrefix3();
			ret.add(dp3);
			slots.add((byte) 3);
		}
		if (!TextUtils.isEmpty(account.getDpMatch4())) {
			DialPlan dp4 = new DialPlan();
			dp4.match = account.getDpMatch4();
			dp4.remove = account.getDpRemovePrefix4();
			dp4.add = account.getDpAddPrefix4();
			ret.add(dp4);
			slots.add((byte) 4);
		}
		if (!TextUtils.isEmpty(account.getDpMatch5())) {
			DialPlan dp5 = new DialPlan();
			dp5.match = account.getDpMatch5();
			dp5.remove = account.getDpRemovePrefix5();
			dp5.add = account.getDpAddPrefix5();
			ret.add(dp5);
			slots.add((byte) 5);
		}
		if (!TextUtils.isEmpty(account.getDpMatch6())) {
			DialPlan dp6 = new DialPlan();
			dp6.match = account.getDpMatch6();
			dp6.remove = account.getDpRemovePrefix6();
			dp6.add = account.getDpAddPrefix6();
			ret.add(dp6);
			slots.add((byte) 6);
		}
		if (!TextUtils.isEmpty(account.getDpMatch7())) {
			DialPlan dp7 = new DialPlan();
			dp7.match = account.getDpMatch7();
			dp7.remove = account.getDpRemovePrefix7();
			dp7.add = account.getDpAddPrefix7();
			ret.add(dp7);
			slots.add((byte) 7);
		}
		if (!TextUtils.isEmpty(account.getDpMatch8())) {
			DialPlan dp8 = new DialPlan();
			dp8.match = account.getDpMatch8();
			dp8.remove = account.getDpRemovePrefix8();
			dp8.add = account.getDpAddPrefix8();
			ret.add(dp8);
			slots.add((byte) 8);
		}
		// Slots 1 to 8 from a second source override the list entry taken from fixed slot i; when
		// that slot was skipped, set throws and the plan is appended instead.
		for(byte i = 1; i <= 8; i++){
			DialPlan dp9 = new DialPlan();
			dp9.match = account.getCdDialPlanElement(i, EDialPlanElem.Match);
			dp9.remove = account.getCdDialPlanElement(i, EDialPlanElem.Remove);
			dp9.add = account.getCdDialPlanElement(i, EDialPlanElem.Add);
			if(!dp9.isEmpty()){
				try{
					ret.set(slots.indexOf(i), dp9);
				}catch(Exception e){
					ret.add(dp9);
				}
			}
		}
		return ret;
	}

	/**
	 * 
	 * @param aDigits
	 *            Number dialed, e.g. "8002"
	 * @param account
	 *            Account object; dial plan from it will be applied.
	 * @return adjusted number, e.g. "8001002"
	 */
	public static String applyDialPlan(String aDigits, Account account) {
		// Null, blank or account-less input returns an empty string, not the original digits.
		if (aDigits == null || aDigits.trim().isEmpty() || account == null) {
			return "";
		}
		
		List<DialPlan> allDialPlans = getAllDialPlans(account);
		
		// Plans are applied in list order, each one to the result of the previous, so later rules
		// see already rewritten digits.
		for (DialPlan dp : allDialPlans) {
			aDigits = applyDialPlan(aDigits, dp);
		}
		
		return aDigits;
	}

	public static String applyDialPlan(String aDigits, DialPlan dp) {
		if (TextUtils.isEmpty(aDigits)) {
			return "";
		}

		String target = "";
		String regex = "";
		// Empty separator; convertStringRuleToRegex does not read its second argument.
		String sSeparator = "";
		
		String match = dp.match;
		
		regex = convertStringRuleToRegex(match, sSeparator);

		// apply match
		boolean matches = false;
		// A null regex (malformed rule) or an empty one never matches, so the digits come back
		// unchanged.
		if (regex != null && regex.length() > 0) {
			// Compile or match failures are swallowed and treated as no match.
			try {
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(aDigits);
				matches = m.matches();
			} catch (Throwable e) {
			}
		}

		if (matches == true) {

			target = aDigits;

			// apply remove - Case #1 : Expand wildcard to numeric
			String remove = dp.remove;
			if (remove != null && remove.length() > 0) {
				// A remove prefix with "x" is compared as a pattern against the first
				// remove.length() characters, e.g. remove "9x" strips "91" from "915551234".
				if (remove.contains("x")) {
					// Digits shorter than the remove prefix are left as they are.
					if (target.length() >= remove.length()) {
						String tmp1 = target.substring(0, remove.length());

						// Compare with the containing wildcard
						regex = convertStringRuleToRegex(remove, "");
						try {
							Pattern p = Pattern.compile(regex);
							Matcher m = p.matcher(tmp1);
							matches = m.matches();
						} catch (RuntimeException e) {
							matches = false;
						}
						if (matches == true) {
							target = target.substring(remove.length());
						}
					}
				} else {
					// Case #2 : Direct comparison
					if (target.startsWith(remove)) {
						target = target.substring(remove.length());
					}
				}
			}

			// apply add
			String lPrefix = dp.add;
			// The add prefix goes in front after removal, e.g. "8002" with remove "8" and add
			// "800100" gives "8001002".
			if (!TextUtils.isEmpty(lPrefix)) {
				target = lPrefix + target;
			}
		} else {
			target = aDigits;
		}

		return target;
	}

	/*
	 * Converts a dial plan rule (digits, *#+ symbols, x, ., [..] char sets, <..:..>) to a regex.
	 * Returns null if the rule is malformed.
	 */
	private static String convertStringRuleToRegex(String stringRule,
			String replace) {
		// Empty or null rules give an empty string, which callers treat as no match.
		String regex = ""; // String build by this function
		String lNumber_Charset = "0123456789";
		String lSymbol_Charset = "*#+";
		boolean isRegexFormingCompleted = true;
		boolean bFoundSepar = false; // set once '<' is found; a second one is an error

		if (stringRule == null || stringRule.length() == 0) {
			return regex;
		}

		// First, "^(" - this only needs to occur once
		regex = "^(";

		for (int i = 0; i < stringRule.length(); i++) {
			char cCurrent = stringRule.charAt(i);

			CharSequence curChar = Character.toString(cCurrent);
			if (cCurrent == '[') {
				// Process start '[' of char set
				isRegexFormingCompleted = false;
				// Copies the set through the closing "]" literally, escaping only "*", "#" and
				// "+"; an unclosed set makes the rule malformed.
				for (; i < stringRule.length(); i++) {
					char cTmp = stringRule.charAt(i);

					CharSequence curTmpChar = Character.toString(cTmp);
					if (lSymbol_Charset.contains(curTmpChar)) {
						regex = regex + "\\" + curTmpChar;
					} else {
						regex = regex + curTmpChar;
					}

					if (curTmpChar.equals("]")) {
						// Process end ']' of char set
						isRegexFormingCompleted = true;
						break;
					}
				}

				if (!isRegexFormingCompleted) {
					break;
				}

			} else if (lNumber_Charset.contains(curChar)) {
				regex = regex + curChar;
			} else if (lSymbol_Charset.contains(curChar)) {
				regex = regex + "\\" + curChar;
			} else if (curChar.equals("x")) {
				// x matches any single digit or symbol
				regex = regex + "[0-9\\#\\*\\+]";
			} else if (curChar.equals(".")) {
				// "." repeats the previous element zero or more times, e.g. "9x." matches "9"
				// followed by any number of digits or symbols.
				regex = regex + "*";
			} else if (curChar.equals("<")) {
				// If already used then break with error
				if (bFoundSepar == true) {
					isRegexFormingCompleted = false;
					break;
				}
				bFoundSepar = true;
				regex = regex + ")";
			} else if (curChar.equals(":")) {

				// If < not found earlier, then return error
				if (bFoundSepar == false) {
					isRegexFormingCompleted = false;
					break;
				}
				// Clears the flag so another "<...:...>" pair may follow.
				bFoundSepar = false;

				String strSeparator = "";

				// Collect digits and symbols up to the closing '>'
				isRegexFormingCompleted = false;
				i++; // Move to next symbol
				// Digits and symbols after ":" are collected up to ">" but not added to the regex;
				// any other character makes the rule malformed.
				while (i < stringRule.length()) {
					char cTmp = stringRule.charAt(i);
					CharSequence curTmpChar1 = Character.toString(cTmp);

					if (curTmpChar1.equals(">")) {
						isRegexFormingCompleted = true;
						break;
					} else {
						if (lNumber_Charset.contains(curTmpChar1)) {
							// Add number to strSeparator
							strSeparator = strSeparator + curTmpChar1;
							i++;
						} else if (lSymbol_Charset.contains(curTmpChar1)) {
							// Add escaped symbol to strSeparator
							strSeparator = strSeparator + "\\" + curTmpChar1;
							i++;
						} else {
							break;
						}
					}
				}
				if (isRegexFormingCompleted) {
					regex = regex + "(";
				} else {
					break;
				}

				// End mark ")" add at the end of processing
			}
		}

		// "\z" anchors at the very end of input, so the whole number must match.
		regex = regex + ")\\z";

		if (isRegexFormingCompleted == false) {
			regex = null;
		}

		return regex;
	}
}
