/*
 * Maps face tags of the form [e]fNNN[/e] to drawable resources. The static map holds faces 0 to
 * 31, and each face's tag number is its id plus 100. FacesInfo turns one face into its tag text or
 * an image span. getFaceImageRid goes the other way: getDigitsData pulls the number out of a tag,
 * the number is looked up in the map, and the drawable id is worked out from it.
 */
package com.talvetro.hiledou.face;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.talvetro.hiledou.lib.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FaceData {
    /**
     * Matches a run of one or more digits; getDigitsData uses only the first such run.
     */
    private static String REG_DIGITS = "[0-9]{1,}";

    public static class FacesInfo {
        /**
         * Tag template; the number put in is always facesId + 100.
         */
        private static final String HTML = "[e]f%s[/e]";
        public FacesInfo(int facesId, String facesMsg, boolean isEmpty, int imgId) {
            super();
            this.facesId = facesId;
            this.facesMsg = facesMsg;
            this.isEmpty = isEmpty;
            this.imgId = imgId;
        }

        public int facesId;
        public String facesMsg;
        public boolean isEmpty;
        public int imgId;

        public CharSequence toSpan(Context context) {
            // Face 5 becomes the text [e]f105[/e], and the image span covers that whole text.
            String text = String.format(HTML, facesId + 100);
            Spannable span = new SpannableString(text);
            // Works out the drawable by offsetting from f100, so the face drawables must have
            // consecutive resource ids in imgId order.
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.f100 + imgId, ImageSpan.ALIGN_BOTTOM);
            span.setSpan(imageSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return span;
        }

        @Override
        public String toString() {
            return String.format(HTML, facesId + 100);
        }

    }

    /**
     * Keyed by facesId (0 to 31), which is the tag number minus 100.
     */
    public static HashMap<Integer, FacesInfo> getFacesMap = new HashMap<Integer, FacesInfo>();

    /**
     * Returns -1 when the text holds no digits, when the number doesn't fit in an int, or when no
     * face uses it. For example, "[e]f105[/e]" gives digits 105, then key 5, then R.drawable.f100
     * + 5.
     */
    public static int getFaceImageRid(String faceStr) {
        int ridImage = -1;
        String face = getDigitsData(faceStr);
        if (face.equals("")) {
            return ridImage;
        }else{
		    int facesId;
		    try {
		        facesId = Integer.valueOf(face) - 100;
		    } catch (NumberFormatException e) {
		        return -1;
		    }
		    FacesInfo info = getFacesMap.get(facesId);
		    // A negative imgId counts as a face with no image.
		    if (info == null || info.imgId < 0) {
		        return -1;
		    } else {
		        ridImage = R.drawable.f100 + info.imgId;
		    }
        }

        return ridImage;
    }

    static {
        // Every entry uses imgId equal to its key, so face n uses drawable f100 + n.
        getFacesMap.put(0, new FacesInfo(0, "微笑", false, 0));
        getFacesMap.put(1, new FacesInfo(1, "撇嘴", false, 1));
        getFacesMap.put(2, new FacesInfo(2, "色", false, 2));
        getFacesMap.put(3, new FacesInfo(3, "流泪", false, 3));
        getFacesMap.put(4, new FacesInfo(4, "害羞", false, 4));
        getFacesMap.put(5, new FacesInfo(5, "尴尬", false, 5));
        getFacesMap.put(6, new FacesInfo(6, "发怒", false, 6));
        getFacesMap.put(7, new FacesInfo(7, "龇牙", false, 7));
        getFacesMap.put(8, new FacesInfo(8, "惊讶", false, 8));
        getFacesMap.put(9, new FacesInfo(9, "酷", false, 9));
        getFacesMap.put(10, new FacesInfo(10, "冷汗", false, 10));
        getFacesMap.put(11, new FacesInfo(11, "吐", false, 11));
        getFacesMap.put(12, new FacesInfo(12, "偷笑", false, 12));
        getFacesMap.put(13, new FacesInfo(13, "白眼", false, 13));
        getFacesMap.put(14, new FacesInfo(14, "困", false, 14));
        getFacesMap.put(15, new FacesInfo(15, "疑问", false, 15));
        getFacesMap.put(16, new FacesInfo(16, "晕", false, 16));
        getFacesMap.put(17, new FacesInfo(17, "衰", false, 17));
        getFacesMap.put(18, new FacesInfo(18, "再见", false, 18));
        getFacesMap.put(19, new FacesInfo(19, "抠鼻", false, 19));
        getFacesMap.put(20, new FacesInfo(20, "可怜", false, 20));
        getFacesMap.put(21, new FacesInfo(21, "亲亲", false, 21));
        getFacesMap.put(22, new FacesInfo(22, "阴险", false, 22));
        getFacesMap.put(23, new FacesInfo(23, "委屈", false, 23));
        getFacesMap.put(24, new FacesInfo(24, "鄙视", false, 24));
        getFacesMap.put(25, new FacesInfo(25, "哼", false, 25));
        getFacesMap.put(26, new FacesInfo(26, "在吃饭", false, 26));
        getFacesMap.put(27, new FacesInfo(27, "寒", false, 27));
        getFacesMap.put(28, new FacesInfo(28, "鲜花", false, 28));
        getFacesMap.put(29, new FacesInfo(29, "啤酒", false, 29));
        getFacesMap.put(30, new FacesInfo(30, "刀", false, 30));
        getFacesMap.put(31, new FacesInfo(31, "爱心", false, 31));
    }
    
    /**
     * Returns the first digit run in str, or an empty string if there is none; a null str is not
     * handled.
     */
    public static String getDigitsData(String str) {
        String retStr = "";
        Pattern pa = Pattern.compile(REG_DIGITS);
        Matcher ma = pa.matcher(str);
        boolean is = ma.find();
        if (is) {
            retStr = ma.group(0);
        }
        return retStr;
    }
}
