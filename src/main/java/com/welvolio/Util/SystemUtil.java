/*
 * Wraps Android platform services for a Unity game: permission checks, Wi-Fi signal and battery
 * readings, the clipboard, APK installation, photo capture, saving images to the gallery and
 * sharing zip files. A single instance made by getInstance keeps the first Context it is given,
 * and most methods cast that Context to Activity, so it must be an Activity. APK installation is
 * split across calls: InstallAPK stores the path in the static apkPath, then picks an install
 * route by API level. Gallery saving runs scanFile → getBitmap → saveImageToGallery, which writes
 * a JPEG file and then registers it with MediaStore.
 */
package com.welvolio.Util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.welvolio.banpresto.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemUtil {
    /**
     * Set once by the constructor. Methods that start activities or request permissions cast it to
     * Activity.
     */
    Context _context;
    /**
     * Static and assigned only in setTextToClipboard, so getTextFromClipboard returns null until
     * text has been copied once in this process.
     */
    public static ClipboardManager clipboard;
    private static SystemUtil util;
    /**
     * Static so the path set by InstallAPK is still there when InstallLeave7 runs after the user
     * returns from the install-permission screen.
     */
    public static String apkPath;
    /**
     * Request code for the unknown-sources settings screen, so the result can be told apart from
     * other activity results.
     */
    public static final int OPEN_INSTALL_PERMISSION = 1000000001;    //打开安装权限意图标志

    SystemUtil(Context context){
        _context = context;
    }

    /**
     * Lazy singleton: only the first caller's context is kept, and later context arguments are
     * ignored.
     */
    public static SystemUtil getInstance(Context context){
        if(util == null){
            util = new SystemUtil(context);
        }
        return util;
    }


    /**
     * 申请权限
     * @param activity 申请该权限的activity
     * @param requestCode requestCode
     */
   public void requestPermission(Activity activity, int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * 判断是否有某项权限
     * @param activity 检查权限的activity
     * @param permissions 一次性可以接收多个权限检查
     * @return 是否全部已授权
     */
    public boolean VerifyPermissions(Activity activity, String[] permissions) {
        // Below API 23, permissions are granted at install time, so there is nothing to check at
        // runtime.
        if(Build.VERSION.SDK_INT < 23) return true;
        // Stops at the first permission not granted. An empty array returns true.
        for (int i = 0; i < permissions.length; i++) {
            int status = ActivityCompat.checkSelfPermission(activity, permissions[i]);
            if (status != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 显示网络强度
     */
    private static final int GET_WIFI_AUDIO = 1000001;
    /**
     * Returns 0 when permissions are missing (after starting a request), when not connected (no
     * BSSID), or when RSSI is below -100 dBm. Otherwise it buckets RSSI. For example, -60 dBm
     * passes the -70..-50 test and returns 2, while -50 dBm returns 3.
     */
    public int netStrength() {

        Activity activity = (Activity) _context;
        int strength = 0;
        String[] mPermissionList = new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        boolean hasPermission = VerifyPermissions(activity, mPermissionList);
        if(!hasPermission){
            requestPermission(activity, GET_WIFI_AUDIO, mPermissionList);
            return 0;
        }

        // getConnectionInfo is read only after the permission check above has passed.
        WifiManager wifiManager = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getBSSID() != null) {
            //链接信号强度(dBm)
            int signalLevel = wifiInfo.getRssi();

            // 低质量亮红灯
            if ((signalLevel < -70) && (signalLevel >= -100)) {
                strength = 1;
            }

            // 一般平均晃黄灯
            if ((signalLevel >= -70) && (signalLevel < -50)) {
                strength = 2;
            }

            // 好质量亮绿灯
            if ((signalLevel >= -50)) {
                strength = 3;
            }

            // 三级色度：
            // -100到-70(红色)
            // -70到-50(黄色)
            // -50以上(绿色)
        }
        return strength;
    }

    /**
     * Passing a null receiver to registerReceiver registers nothing. It just returns the last
     * sticky ACTION_BATTERY_CHANGED intent.
     */
    public float getBattery(){
        System.out.println("获取电池信息中...");
        //注册广播，获取电池电量信息
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent intent = _context.registerReceiver(null, intentFilter);
        //接收到电池信息的广播，在广播中取出当前电池的电量
        int levelCapacity = intent.getIntExtra("level",0);
        //获取电池的总量
        int scale = intent.getIntExtra("scale",0);
        float battery = 0.0f;
        //计算电量比例
        if (levelCapacity>0 && scale>0) {
            // The result is a fraction, not a percentage. For example, level 45 and scale 100 give
            // 0.45. If either extra is missing or 0, the result stays 0.0.
            battery = levelCapacity / (scale * 1.0f);
            System.out.println("剩余电量:"+battery+"%");
            System.out.println("现在的电量是:" + battery + "%");
        }
        return battery;
    }

    /**
     * 将文字复制到剪贴板
     * @param text 要复制的文字
     */
    public boolean setTextToClipboard(String text){
        clipboard = (ClipboardManager)
                _context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label "data" is only descriptive. The text is the sole item of the clip.
        ClipData clip = ClipData.newPlainText("data", text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /*
     * 返回剪贴板中的文字
     */
    public String getTextFromClipboard(){
        String pasteData = null;
        // Reads only plain-text clips. Item 0 is used because setTextToClipboard always writes
        // exactly one item.
        if(clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
            pasteData = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        }
        return pasteData;
    }


    /*
     * 安装判断工具
     * @params pkgName 包名
     */
    //是否安装
    private boolean isAppInstalled(String pkgName){
        boolean installed = true;
        PackageManager packageManager = _context.getPackageManager();
        try {
            // Only the lookup matters. NameNotFoundException is the signal that the package is
            // absent.
            packageManager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;

    }

    //-------------
    /**
     * 应用安装权限检查:有权限则安装,没有则申请
     */
    @TargetApi(26)
    private void CheckHighLeaveInstall(){
        // API 26+ requires the per-app "install unknown apps" permission. Without it, the user is
        // sent to settings instead of the installer.
        boolean b = _context.getPackageManager().canRequestPackageInstalls();
        if(b){    //有权限,开始安装应用程序
            InstallLeave7();
        }else{   //没有权限,申请一下
            InstallLeave8RequestPermission();
        }
    }


    /*
     * 打开安装权限
     */
    @TargetApi(26)
    public void InstallLeave8RequestPermission(){
        //注意这个是8.0新API
        Uri packageUri = Uri.parse("package:" + _context.getPackageName());
        // This opens the per-app install settings with request code OPEN_INSTALL_PERMISSION. It
        // does not start the install; apkPath stays set for a later InstallLeave7 call.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
        ((Activity)_context).startActivityForResult(intent, OPEN_INSTALL_PERMISSION);
        ToastUtil.makeText(_context, "\u8bf7\u6253\u5f00\u5b89\u88c5\u5e94\u7528\u6743\u9650");
    }


    //GetFileUri

    public Uri GetUri(File file, String fileName){
        Uri uri;
        // On API 30+, each call inserts a new MediaStore row and returns its content URI. Note
        // that the display name gets ".png" while the MIME type is image/jpeg.
        if (Build.VERSION.SDK_INT >= 30) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
            contentValues.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName+".png");
            contentValues.put(MediaStore.Files.FileColumns.MIME_TYPE, "image/jpeg");
            ContentResolver contentResolver = _context.getContentResolver();
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            if (Build.VERSION.SDK_INT >= 24) {  //android 7.0后路径为content://包名.provider/..
                // The authority is the package name plus ".fileprovider", which must match a
                // provider declared in the manifest.
                uri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", file);
            } else {  //android 7.0前路径为 file:///
                uri = Uri.fromFile(file);
            }
        }
        return uri;
    }

    public Uri GetUri(String path){
        // Uses "image" as the display name, so on API 30+ the row is named "image.png".
        return GetUri(new File(path), "image");
    }

    public InputStream getInputStream(String path){
        InputStream inputStream = null;
        // On API 30+, this goes through GetUri, which inserts a MediaStore row for the path before
        // the stream is opened.
        Uri uri = GetUri(path);
        try {
            inputStream = _context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            // A missing file is logged, and null is returned to the caller.
            e.printStackTrace();
        }
        return inputStream;

    }

    /*
     * 安装APK Android 7.0
     */
    public void InstallLeave7(){
        // apkPath must already be set by InstallAPK. The same FileProvider authority as GetUri is
        // used.
        Uri contentUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", new File(apkPath));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The read grant lets the system installer open the content URI, which it could not access
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        ((Activity)_context).startActivityForResult(intent,0);
        // The app ends its own process right after handing the APK to the installer.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /*
     * 安装APK Android 6.0
     */
    public void InstallLeave6(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ((Activity)_context).startActivityForResult(intent,0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * 安装
     * @param path apk路径
     */
    public void InstallAPK(String path){
        // Routes by API level: below 24 uses InstallLeave6 (file URI), 24–25 uses InstallLeave7
        // (FileProvider), and 26+ checks the install permission first.
        apkPath = path;

        if(Build.VERSION.SDK_INT >= 24){  //android7.0后路径为content://包名.provider/..  android7前路径为file:///
            if (Build.VERSION.SDK_INT >= 26) {

                CheckHighLeaveInstall();
            } else {
                InstallLeave7();
            }
        }else{
            InstallLeave6();
        }
    }


    /**
     * Hands the options to the PhotoTools activity as extras. The true return only means the
     * activity was started, not that a photo was taken.
     */
    public boolean TakePhoto(int msgCode, boolean needCrop, int cropX, int cropY){
        Intent intent = new Intent(_context, PhotoTools.class);
        intent.putExtra("msgCode", msgCode);
        intent.putExtra("needCrop", needCrop);
        intent.putExtra("cropX", cropX);
        intent.putExtra("cropY", cropY);
        _context.startActivity(intent);
        return true;
    }

    //判断是手机上的apk是否损坏
    public boolean checkAPKBroken(String apkPath){
        // The name is inverted: true means the archive was parsed. getPackageArchiveInfo returns
        // null for an unreadable APK, and any exception also yields false.
        boolean notBroken = false;
        try {
            PackageManager pm = _context.getPackageManager();
            PackageInfo pInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            notBroken = pInfo != null;
        }catch (Exception e){
            notBroken = false;
        }
        return notBroken;
    }

    /**
     * Reads the whole file into memory in 2048-byte chunks and returns the bytes.
     */
    private byte[] getImage(String url) throws IOException {
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(url));
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
        byte[] b = new byte[2048];
        int len = 0;
        while ((len = bis.read(b)) != -1) {
            bos.write(b, 0, len);
        }
        bis.close();
        return bos.toByteArray();
    }

    private Bitmap getBitmap(String url) throws IOException {
        System.out.println("保存图片到手机相册.." + "url."+url);
        FileInputStream fs = new FileInputStream(url);
        System.out.println("保存图片到手机相册." + "fs..");
        // decodeStream returns null when the data is not a decodable image. scanFile checks for
        // that case.
        Bitmap bitmap = BitmapFactory.decodeStream(fs);
        fs.close();
        return bitmap;
    }

    // 向系统图库插入图片数据
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void saveImageToGallery2(Context context, Bitmap src,String path){
        long time = System.currentTimeMillis();          //获得时间戳
        // path acts as a prefix and is followed by a 14-digit timestamp, such as prefix +
        // "yyyyMMddHHmmss" + ".png".
        String fileName = path + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".png";  //文件名后缀
        UnityPlayer.UnitySendMessage("AndroidPlatformUtil","Log","saveImageToGallery2.fileName"+fileName);
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "winetalk");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        UnityPlayer.UnitySendMessage("AndroidPlatformUtil","Log","saveImageToGallery2.fileName2"+fileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, time / 1000);          //新增数据: 添加时间戳
        values.put(MediaStore.Images.Media.DATE_MODIFIED, time / 1000);
        // Expires one day later, so if writing never finishes, the pending row can be cleaned up
        // by the system.
        values.put(MediaStore.Images.Media.DATE_EXPIRES, (time + DateUtils.DAY_IN_MILLIS) / 1000);

        ContentResolver resolver = context.getContentResolver();                                        //通过ContentResolver联系对应的ContentProvider
        UnityPlayer.UnitySendMessage("AndroidPlatformUtil","Log","saveImageToGallery2.resolver");

        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (!src.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Failed to compress");
                }
                UnityPlayer.UnitySendMessage("AndroidPlatformUtil","Log","saveImageToGallery2.compress");
            }
            // The values are cleared so the update changes only the pending flag and the expiry,
            // not the name or dates set earlier.
            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            values.putNull(MediaStore.Images.Media.DATE_EXPIRES);
            // This makes the image visible and removes the expiry, so the row is kept.
            resolver.update(uri, values, null, null);
        } catch (IOException e) {
            UnityPlayer.UnitySendMessage("AndroidPlatformUtil","Log","saveImageToGallery2.IOException"+e);
            // On a failed write, the row is removed so no empty or partial image is left behind.
            resolver.delete(uri,null);
        }

        System.out.println("发送广播通知系统图库刷新数据");
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(intent);
    }
    /**
     * 去掉文件扩展名
     *
     * @param filename 文件名
     * @return 不含扩展名的文件名
     */
    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot >-1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    public boolean saveImageToGallery(Context context, Bitmap src,String filePath) {
        System.out.println("保存图片到指定路径:" + filePath);
        //生成路径
        String imageName;
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        // For example, the filePath "photo.png" becomes "photo" plus 14 timestamp digits plus
        // ".JPEG".
        imageName = getFileNameNoEx(filePath) + dateFormat.format(new Date()) + ".JPEG";

        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
        System.out.println("保存图片至指定路径..." + root);
        File appDir = new File(root );
        if (!appDir.exists()) {
            System.out.println("没有该相册..."   );
            // Creates the public Pictures directory if it is missing, before the file is opened
            // inside it.
            appDir.mkdirs();
        }
        System.out.println("保存图片至指定路径..new File");
        System.out.println("保存图片至指定路径..new File.appDir:" + appDir);
        System.out.println("保存图片至指定路径..new File.appDir.getAbsolutePath():" + appDir.getAbsolutePath());
        try {
            // 保存图片到指定本地目录
            File file = new File(appDir, imageName);  //拼接为完整的文件名
            System.out.println("保存图片至指定路径..new File.:" + true);
            System.out.println("保存图片至指定路径..new File.file:" + file);
            System.out.println("保存图片至指定路径..new File.file.getAbsolutePath():" + file.getAbsolutePath());

            FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
            //通过io流的方式来压缩保存图片
            System.out.println( "通过io流的方式来压缩保存图片...");
            // JPEG at quality 80. The result decides the toast and the return value, even though
            // the later gallery steps still run.
            boolean isSuccess = src.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            //把文件插入到系统图库
            System.out.println( "其次把文件插入到系统图库...");
            try {
                // Registers the saved file with MediaStore. A FileNotFoundException here is only
                // logged and does not change the result.
                MediaStore.Images.Media.insertImage(context.getContentResolver(),
                        file.getAbsolutePath(), imageName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            //保存图片后发送广播通知更新数据库
            System.out.println("发送广播通知系统图库刷新数据");
            // On API 30+, GetUri inserts another MediaStore row rather than returning the file's
            // own URI.
            Uri uri = GetUri(file, imageName);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            context.sendBroadcast(intent);
            if (isSuccess) {
                Toast.makeText(context, "图片已保存至" + file, Toast.LENGTH_SHORT).show();
                return true;
            } else {
                Toast.makeText(context, "图片保存失败", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Any exception, such as a null path passed to the File constructor, is reported as "does not
     * exist".
     */
    public boolean fileIsExists(String strFile)
    {
        try
        {
            File f=new File(strFile);
            if(!f.exists())
            {
                return false;
            }

        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }
    //保存图片到手机相册
    public boolean scanFile(String imageName){

        // Stops early unless the activity's permission request reports that permission is already
        // available.
        if(!UnityPlayerActivity.instance.requestPermission()) return false;

        System.out.println("保存图片到手机相册.."+"imageName."+imageName);
        System.out.println("保存图片到手机相册.."+"getExternalFilesDir()."+_context.getExternalFilesDir(""));
        System.out.println("保存图片到手机相册.."+"getFilesDir."+_context.getFilesDir());
        String url;

        // Looks first in app-specific external storage, then in internal storage. If neither has
        // the file, url stays as the internal path, getBitmap throws FileNotFoundException, and
        // false is returned.
        url = _context.getExternalFilesDir("") + File.separator + imageName;
        System.out.println("保存图片到手机相册.."+"filePath."+url);

        if(fileIsExists(url)){
            System.out.println("保存图片到手机相册.filePath.文件存在.");
        }else{
            url = _context.getFilesDir() + File.separator + imageName;
            if(fileIsExists(url)){
                System.out.println("保存图片到手机相册.getFilesDir.文件存在.");
            }
        }
        try {
            Bitmap bitmap = getBitmap(url);
            System.out.println("保存图片到手机相册getImage:");
            if (bitmap == null) return false;

            // imageName is passed as filePath, so only its base name (without extension) is used
            // in the saved file name.
            return saveImageToGallery(_context, bitmap, imageName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //分享
    public void ShareZip(String filePath) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("application/zip");

        File path= new File(filePath);
        if (Build.VERSION.SDK_INT >= 24){  //android7.0后路径为 content://包名.provider/..  6.0为 file:///
            // On API 24+, the zip is shared through FileProvider with temporary read and write
            // grants for the receiving app. Older versions use a plain file URI.
            Uri contentUri = FileProvider.getUriForFile(_context, _context.getPackageName() + ".fileprovider", path);
            // Set the flag to give temporary permission to external app to use your FileProvider
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }else{
            shareIntent.putExtra(Intent.EXTRA_STREAM,  Uri.fromFile(path));
        }
        // The chooser is titled with the zip's file name.
        _context.startActivity(Intent.createChooser(shareIntent, path.getName()));

    }

}
