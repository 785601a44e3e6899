/*
 * Computes a lowercase MD5 fingerprint of an installed package's first signing certificate. The
 * certificate is read as a hex string, converted to Base64, stripped of newlines and hashed with
 * the bspatch Util.MD5 helper.
 */
package com.talvetro.hiledou.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talvetro.hiledou.bspatch.Util;

import it.sauronsoftware.base64.Base64;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ApkUtil
{

    public static String getSignature(Context context, String pkgName)
    {
        String pkgSignature = "";
        // 通过包管理器获得指定包名包含签名的包信息
        PackageManager mPackageManager = context.getPackageManager();

        // Every installed package is fetched with its signatures and scanned by name; if none
        // matches, pkgSignature stays empty and that empty text is what gets hashed.
        List<PackageInfo> apps = mPackageManager
                .getInstalledPackages(PackageManager.GET_SIGNATURES);
        Iterator<PackageInfo> iter = apps.iterator();
        while (iter.hasNext())
        {
            PackageInfo packageinfo = iter.next();
            String packageName = packageinfo.packageName;
            if (packageName.equals(pkgName))
            {
                pkgSignature = packageinfo.signatures[0].toCharsString();
            }
        }
        char[] chars = pkgSignature.toCharArray();
        try
        {
            // When the hex text cannot be decoded, both exceptions are swallowed and the raw hex
            // string, not Base64, is hashed instead.
            byte[] bytes = Hex.decodeHex(chars);
            pkgSignature = new String(Base64.encode(bytes));
        }
        catch (RuntimeException e)
        {
        }
        catch (DecoderException e)
        {
        }
        return Util.MD5(pkgSignature.replace("\n", "")).toLowerCase();
    }

}
