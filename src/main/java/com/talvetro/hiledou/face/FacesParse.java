/*
 * Finds face tags in text and works with them. The tag regex drives both uses: spanToImage puts an
 * image span over each known tag, and length and subString treat each tag as one visible character
 * when they measure or cut a message. The cus, pic and rec templates and patterns are declared
 * here for other message kinds.
 */
package com.talvetro.hiledou.face;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacesParse {
	public final static String mCusFlag = "[cus]%s[/cus]"; //自定义
	public final static String mPicFlag = "[pic]%s[/pic]"; //图片
	public final static String mRecFlag = "[rec]%s[/rec]"; //录音
	/**
	 * Matches only the face tag form, with any count of digits after f (none is allowed too).
	 */
	public final static Pattern mPattern = Pattern.compile("\\[e\\]f[0-9]*\\[/e\\]");
	/**
	 * The greedy .* reaches to the last closing tag, so two tags on one line are captured as a
	 * single group.
	 */
	public final static Pattern mPicPattern = Pattern.compile("\\[pic\\](.*)\\[/pic\\]");
	public final static Pattern mRecPattern = Pattern.compile("\\[rec\\](.*)\\[/rec\\]");
	public final static Pattern mCusPattern = Pattern.compile("\\[cus\\](.*)\\[/cus\\]");
	
	public static Spannable showContent(Context mContext,String content){
		Spannable ss=new SpannableString(content);
		toSpan(ss,mContext);
		return ss;
	}
	
	public static void toSpan(Spannable text, Context context) {
		toSpan(text, 0, text.length(), context);
	}

	public static void toSpan(Spannable text, int start, int length,
			Context context) {
		spanToImage(text, start, start + length, context);
	}

	/**
	 * Each find(start) search restarts at the end of the last match. The loop stops once that
	 * position reaches end.
	 */
	private static void spanToImage(Spannable text, int start, int end,
			Context context) {
		Matcher m = mPattern.matcher(text);
		while (m.find(start)) {
			if (start < end) {
				int rid = FaceData.getFaceImageRid(m.group());
				// Tags with no known face (rid -1) stay as plain text.
				if (rid > 0) {
					ImageSpan span = new ImageSpan(context, rid);
					text.setSpan(span, m.start(), m.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				start = m.end();
			} else {
				break;
			}
		}
	}
	
	/**
	 * Cuts content to about requestLen visible characters, counting each face tag as one, and adds
	 * "..." when it cuts. For "ab[e]f100[/e]cdef" with 3: the tag starts at 2, the visible length
	 * up to its end is 3, so the cut is at 13, giving "ab[e]f100[/e]...". The tag is never split.
	 */
	public static String subString(String content, int requestLen) {
        final int len = content.length();
        // This compares the raw length, so any content shorter than requestLen raw characters
        // comes back as it is.
        if (len >= requestLen) {
            int reqLen = requestLen;

            Matcher matcher = mPattern.matcher(content);
            while (matcher.find()) {
                if (matcher.start() >= requestLen) {
                    break;
                }
                String subString = content.substring(0, matcher.end());
                int subLen = length(subString);
                // Adds the tag's extra raw characters (its length minus one) to the cut position.
                int end = matcher.end() - matcher.start() - 1;
                requestLen += end;

                if (subLen >= reqLen) {
                    requestLen = matcher.end();
                    break;
                }
            }
            if (content.length() > requestLen) {
                return content.substring(0, requestLen) + "...";
            }
        }
        return content;
    }

    /**
     * Raw length minus (tag length − 1) for each tag: "hi[e]f100[/e]" is 13 raw characters, which
     * counts as 3.
     */
    public static int length(String constent) {
        int len = constent.length();

        Matcher matcher = mPattern.matcher(constent);
        while (matcher.find()) {
            final int end = matcher.end() - matcher.start() - 1;
            len -= end;
        }
        return len;
    }

}
