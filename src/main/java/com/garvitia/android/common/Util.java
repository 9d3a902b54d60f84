/*
 * Static helpers for an Android app. They convert between pixels and dp, and keep text files on
 * external storage that are AES-encrypted and Base64-encoded on write and decoded on read. They
 * also store PNG images in a private internal directory, download images, check the storage
 * permission, open an SMS draft, parse file names from URLs, name the OS version and produce MD5
 * hex digests. The storage pair shares one key and one 16-byte length, used both for the IV and
 * for a random suffix; encrypt appends the suffix and decrypt strips it, so the two must change
 * together. Most failures are logged and reported as null, "" or false instead of thrown.
 */
package com.garvitia.android.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Base64;

import com.garvitia.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {
    
    final private  static String TAG = "Indo.Util";
    
    /**
     * The UTF-8 bytes of this key become the AES key in genCipher, so their count must be a valid
     * AES key length (16, 24 or 32) or every encrypt and decrypt fails.
     */
    final private static String                 mKey                = "REPLACE_ME_KEY16";
    /**
     * This length sets both the IV size and the number of random characters appended after the
     * ciphertext. Decrypt strips exactly this many bytes, which matches only because every
     * character in mCharacters is one UTF-8 byte.
     */
    final private static int                    mMaxAddSecurityLen  = 16;
    /**
     * Pool of 86 single-byte ASCII characters that genRandomKey picks from.
     */
    final private static char[]                 mCharacters         = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@#$%^&*()_-=+<>,.:;|{}[]".toCharArray();
    
    // this function converts pixels to dp
    public static float pxToDp(Context context, float px) {
        // Example: at density 2.0, 100 px gives 50 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    // this function converts dp to pixels
    public static float dpToPx(Context context, float dp) {
        // Inverse of pxToDp: at density 1.5, 10 dp gives 15 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public String readFileFromRawDirectory(Activity activity, int resourceId){

        InputStream   iStream          = activity.getResources().openRawResource(resourceId);
        ByteArrayOutputStream byteStream = null;
        try {
            // The buffer is sized from available() and filled by one read; toString later decodes
            // the bytes with the platform default charset.
            byte[] buffer = new byte[iStream.available()];
            iStream.read(buffer);
            byteStream = new ByteArrayOutputStream();
            byteStream.write(buffer);

            byteStream.close();
            iStream.close();

        } catch (IOException e) {
            ILog.e(TAG, String.format("readFileFromRawDirectory - Exception Raised: %s", e.toString()));
        }
        return byteStream.toString();
    }

    public static boolean saveToExternalStorage(Activity activity, String aFileName, String aContent, boolean aIsAppend){
        ILog.d(TAG, "saveToExternalStorage");
        boolean    result        = false;
        FileOutputStream fos     = null;
        // Files live in a folder named after the package at the root of external storage, the same
        // place loadFromExternalStorage reads from.
        String       folderPath  = activity.getApplicationContext().getPackageName();

        try {
            File         dir     = new File(String.format("%s/%s", Environment.getExternalStorageDirectory(), folderPath));
            // mkdirs returns false when the folder already exists, so its result does not decide
            // success.
            boolean      isMade  = dir.mkdirs();
            File         file    = new File(dir, aFileName);
            // An append goes into the stored text, which is then encrypted again as a whole
            if (aIsAppend) {
                // stored is null when the file reads but fails to decrypt, and "" when it cannot
                // be read. In either case the file is rewritten with only the new content.
                String stored = loadFromExternalStorage(activity, aFileName);
                aContent = (stored == null ? "" : stored) + aContent;
            }
            // The stream always truncates, because in append mode the old text is already part of
            // aContent.
            fos      = new FileOutputStream(file, false);

            // encrypt returns null on failure. getBytes on null then throws, and the catch turns
            // that into a false result.
            String   encryptedData = encrypt(aContent, mKey);
            fos.write(encryptedData.getBytes("UTF-8"));
            fos.close();
            result = true;

        } catch (Exception e) {
            ILog.e(TAG, String.format("SaveToExternalStorage - Exception Raised: %s", e.toString()));

            if (fos != null) {
                try {
                    fos.close();
                }
                catch (Exception e2) {
                    /* Do nothing */
                }
            }
        }

        return result;
    }

    public static String loadFromExternalStorage(Activity activity, String aFileName) {
        // Returns the decrypted text; "" when the file is missing or unreadable; and null when
        // reading works but decryption fails, because decrypt's own null reaches the return.
        String      data        = "";
        List<Byte>  list        = new ArrayList();
        FileInputStream fis     = null;
        String      folderPath  = activity.getApplicationContext().getPackageName();

        try {
            String   externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String   dir          = String.format("%s/%s", externalPath, folderPath);
            File     file         = new File(dir, aFileName);
            fis      = new FileInputStream(file);
            byte[] buffer  = new byte[256];
            int    len     = 0;
            // Each pass reads up to 255 bytes, one less than the buffer. Splitting the text into
            // chunks is harmless because Base64 text is ASCII, so each byte maps to one character.
            while ((len = fis.read(buffer, 0, (buffer.length - 1))) != -1) {

                data += (new String(buffer, 0, len)) ;
            }
            fis.close();

            // decrypt catches its own errors, so a bad file yields null here instead of reaching
            // the catch below.
            data = decrypt(data, mKey);

        }
        catch (Exception e) {
            ILog.e(TAG, String.format("loadFromExternalStorage - Exception Raised: %s", e.toString()));

            if (fis != null) {
                try {
                    fis.close();
                }
                catch (Exception e2) {
                    /* Do nothing */
                }
            }
            data = "";
        }

        return data;
    }
    
    private static Cipher genCipher(int aMode, String aEncryptionKey) throws Exception {
        // A fresh IV of 16 zero bytes is built on every call; encrypt and decrypt must build it
        // the same way for decryption to match.
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(new byte[mMaxAddSecurityLen]);
        // PKCS5 padding rounds the plaintext up to the next multiple of 16 bytes, and adds a full
        // block when the length is already a multiple.
        Cipher                 cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec          key    = new SecretKeySpec(aEncryptionKey.getBytes("UTF-8"), "AES");
        cipher.init(aMode, key, ivSpec);
        return cipher;
    }
    
    /**
     * Encrypt String with AES 128 Bit Security
     */
    private static String encrypt(String aPlainText,  String aEncryptionKey) {
        
        String                 encodedEncryptedString  = null;
                    
        try {
            Cipher                 cipher  = genCipher(Cipher.ENCRYPT_MODE, aEncryptionKey);
            // Worked size: "hello" is 5 bytes, padded to one 16-byte block. With the 16-character
            // suffix the output holds 32 bytes, which Base64 turns into 44 characters.
            byte[] encryptedBytes  = cipher.doFinal(aPlainText.getBytes("UTF-8"));
            ByteArrayOutputStream  output  = new ByteArrayOutputStream();
            output.write(encryptedBytes);
            // The suffix plays no part in decryption; decrypt just drops these trailing bytes.
            output.write(genRandomKey().getBytes("UTF-8"));
            
            encodedEncryptedString = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
        }
        catch (Exception e) {
            ILog.e(TAG, "Failed to encrypt string: "+ e.toString());
            encodedEncryptedString = null;
        }
        return encodedEncryptedString;
    }
    
    /**
     * Decrypt Cipher String with AES 128 Bit Security
     */
    private static String decrypt(String aEncryptedText,  String aEncryptionKey){
        
        String                 plainString             = null;
                
        try {
            // Reverses encrypt: decode the Base64, drop the last 16 suffix bytes, decrypt the
            // rest. An empty or very short input leaves fewer than 16 bytes, so copyOfRange throws
            // and the method returns null.
            byte[] outputBytes            = Base64.decode(aEncryptedText.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] decodedEncryptedBytes  = Arrays.copyOfRange(outputBytes,0, outputBytes.length-mMaxAddSecurityLen);
            Cipher cipher                 = genCipher(Cipher.DECRYPT_MODE, aEncryptionKey);
            // A wrong key or altered bytes normally fail the padding check in doFinal, which also
            // ends in null.
            plainString                   = new String(cipher.doFinal(decodedEncryptedBytes), "UTF-8");
        }
        catch (Exception e) {
            ILog.e(TAG, "Failed to decrypt string: "+ e.toString());
            plainString = null;
        }
        return plainString;
    }
    
    private static String genRandomKey() {
        Random                 rand;
        StringBuilder          sb;
        int                    noOfCharacters  = mCharacters.length;
        
        // The generator is seeded with the clock, so two calls in the same millisecond give the
        // same suffix.
        rand = new Random(System.currentTimeMillis());
        sb   = new StringBuilder();
        
        for(int i=0;i<mMaxAddSecurityLen;i++){
            int c = Math.abs(rand.nextInt());
            // Example: a draw of 1000 gives 1000 % 86 = 54. That picks '2', since indexes 52 to 61
            // hold the digits.
            int pos = c % noOfCharacters;
            sb.append(mCharacters[pos]);
        }
        return sb.toString();
    }
    
    public static  String validateResponse(Activity aActivity ,int aStatusCode, byte[] aResponse) {
        
        ILog.d(TAG, "validateResponse");
        String errMessage = null;

        // Only a negative code counts as failure here. Any non-negative status that has a body,
        // 404 included, returns null, meaning no error.
        if (aStatusCode < 0){
           
            ILog.e(TAG, "Invalid HTTP status code: " + aStatusCode);
            errMessage = aActivity.getString(R.string.connection_failed);
        }
        else if (aResponse == null){
            
            ILog.e(TAG, "HTTP response content is empty");
            errMessage = aActivity.getString(R.string.connection_failed);
        }
        else{
            ILog.d(TAG, "Response body: "+ new String(aResponse));
        }
        
        return errMessage;
    }
    
    public static Bitmap getBitmapFromURL(String src) {
        
        ILog.d(TAG, "getBitmapFromURL: "+ src);
        
        Bitmap bitmap = null;

        try {
            
            // The HTTP connection blocks the calling thread. On the main thread Android throws
            // NetworkOnMainThreadException, which the IOException catch does not handle.
            URL            url         = new URL(src);
            HttpURLConnection connection  = (HttpURLConnection) url.openConnection();
            
            connection.setDoInput(true);
            connection.connect();
            
            InputStream    input    = connection.getInputStream();
            
            // decodeStream returns null for data it cannot decode, so a null result means either
            // an I/O failure or an unreadable image.
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        }
        catch (IOException e) {
            
            ILog.e(TAG, e.getLocalizedMessage());
        }

        return bitmap;
        
    }
    
    public static boolean askingForStoragePermissions(Activity aActivity, int aRequestCode) {

        ILog.d(TAG, "askingForStoragePermissions");
        boolean result = false;
        
        // Returns true only when the permission is already held. Otherwise the outcome arrives
        // later through the activity's onRequestPermissionsResult, tagged with aRequestCode.
        if (Util.isPermissionGranted(aActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) {

            // Before Android 6.0 permissions are granted at install time, so no runtime request
            // exists and the method just returns false.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String[] PERMISSIONS = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                };

                ActivityCompat.requestPermissions(aActivity, PERMISSIONS, aRequestCode);
            }
            
            result = false;
        }
        else {

            result = true;
        }

        return result;
    }
    
    public static boolean isPermissionGranted(Context aContext, String aPermission) {
        boolean result = false;
    
        // PermissionChecker reports app-op denials as a separate code, which also falls into the
        // not-granted branch.
        int permissionCheck = PermissionChecker.checkSelfPermission(aContext, aPermission);
       
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            result =  true;
        }
        else {
            result =  false;
        }
        return result;
    }
    
    public static void composeSmsMessage(Activity aActivity, String aPhone, String aMessage) {
         ILog.d(TAG, "composeSmsMessage");
        // An smsto: intent opens a messaging app with a draft, and nothing is sent without the
        // user. startActivity throws ActivityNotFoundException when no app handles the intent.
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + aPhone));
        smsIntent.putExtra("sms_body", aMessage);

        aActivity.startActivity(smsIntent);    
    }
    
    public static String getFileNameFromUrl(String url) {
        
        int first = url.lastIndexOf("/") + 1;
        int second = url.lastIndexOf(".");
        // A dot before the last path segment (in the host, say) is no extension
        second = second < first ? url.length() : second;
        return url.substring(first, second);
    }
    
    public static  String saveToInternalStorage(Activity aActivity, String aFileName, Bitmap aBitmapImage){
        ContextWrapper contextWrapper = new ContextWrapper(aActivity.getApplicationContext());
        // path to the app's private "images" directory (created if missing)
        File          directory       = contextWrapper.getDir(Constants.IMAGE_DIRECTORY, Context.MODE_PRIVATE);
        File          mypath          = new File(directory,aFileName);
    
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            ILog.d(TAG, "saving image to: "+ mypath.getAbsolutePath());
            // PNG is lossless, so the quality value 100 is ignored.
            aBitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } 
        catch (Exception e) {
            ILog.e(TAG, e.getLocalizedMessage());
        } 
        finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    ILog.e(TAG, e.getLocalizedMessage());
                }
            }
        }
        // The directory path is returned whether or not the write succeeded.
        return directory.getAbsolutePath();
    }
   
    public static Bitmap loadImageFromStorage(Activity aActivity, String aFileName) {
        
        Bitmap        bitmap            = null;
        
        try {
            ContextWrapper context          = new ContextWrapper(aActivity.getApplicationContext());
            File           directory        = context.getDir(Constants.IMAGE_DIRECTORY, Context.MODE_PRIVATE);
            File           mypath           = new File(directory,aFileName);
            
            ILog.d(TAG, "load image from: "+ mypath.getAbsolutePath());
            
            // A missing file throws FileNotFoundException, which is an IOException, so the method
            // returns null.
            FileInputStream input           = new FileInputStream(mypath);
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            
        }
        catch (IOException e) {
            
            ILog.e(TAG, e.getLocalizedMessage());
        }
        return bitmap;
    }
    
    /**
     * Name of the Build.VERSION_CODES field whose value is the running SDK level, or "" when none is
     */
    public static String getOsVersionName() {
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                // getInt(null) reads the static value. The first field equal to SDK_INT wins, in
                // the order getFields returns, which Java does not specify.
                if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                ILog.e(TAG, e.getLocalizedMessage());
            }
        }
        return "";
    }

    public static String MD5(String aPlainText) {
       
        String        result      = null;
        
        try {
            
            MessageDigest md          = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            byte[]        bytes       = md.digest(aPlainText.getBytes());
            StringBuffer  sb          = new StringBuffer();
            
            for(int i=0; i < bytes.length ;i++)
            {
                // Setting bit 8 makes every byte three hex digits, and dropping the first keeps
                // any leading zero: 0x0A becomes 0x10A, "10a", then "0a".
                sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1,3));
            }
            
            result  = sb.toString();  
        
        }
        catch (NoSuchAlgorithmException e) {
            ILog.e(TAG, e.getLocalizedMessage());
        }
        
        // Holds 32 lowercase hex characters, or null when MD5 is unavailable.
        return result;
    }
}
