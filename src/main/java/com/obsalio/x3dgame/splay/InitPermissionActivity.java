/*
 * Copies a fixed set of asset trees under "vtc/" into the app's external files directory the first
 * time the app starts, then opens MainActivity. onCreate reads the "has_unzip" flag from the
 * "unzip_sp" preferences. If the flag is set, it jumps straight to MainActivity; otherwise MyTask
 * shows a spinning loading view, runs unZip on a worker thread, and on completion sends message 1
 * to the static handler, which calls gotoMain. The static fields mContext, outPath, loading_view
 * and handler are set in onCreate and read by the static copy helpers and the task, so onCreate
 * must run before any of them. The permission methods request write-storage access, explain a
 * denial in a dialog, and check again after the user returns from the app settings screen.
 */
package com.obsalio.x3dgame.splay;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valraren.longchien.R;
import com.xzg.x3dgame.lib.CommonDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InitPermissionActivity extends Activity {
    /**
     * The only permission checked and requested; the rationale check in onRequestPermissionsResult
     * reads just index 0.
     */
    private String[] permissions = new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Request code 100 is shared by requestPermissions and startActivityForResult, so both result
     * callbacks filter on it.
     */
    private final int permissionsRequestCode = 100;

    /**
     * Rebuilt on each initPermission call from the permissions not yet granted; only its size
     * decides whether to request.
     */
    private List<String> mPermissionList = new ArrayList<>();


    /**
     * Static so the static nested MyTask can post to it; created in initHandler on the main
     * thread, so its callback runs on the main looper.
     */
    private static Handler handler;
    private static final String PACKAGE_URL_SCHEME = "package:";

    //解压目录
    public static String outPath;
    private int noPermission = 0;

    public static Boolean unzipFinish = false;

    /**
     * Once permission is granted, chooses between starting MyTask and going straight to
     * MainActivity.
     */
    private boolean needUnObbFlag = false;

    /**
     * The activity held statically so the static copy helpers, loading() and the toast can use it
     * as a Context; set in onCreate before MyTask starts.
     */
    private static Context mContext;

    /**
     * Runs MyTask when it is started from the permission paths; onCreate's execute() uses
     * AsyncTask's default executor instead.
     */
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * With core 60 and a queue bounded at 80, each submission gets a new thread until 60 exist,
     * then queues up to 80 tasks, then grows to 80 threads; further submissions are rejected.
     */
    int corePoolSize = 60; // 线程池里面一开始创建的线程数
    int maximumPoolSize = 80; // 线程池里面最大的线程个数
    int keepAliveTime = 10;  // 存活时间

    /**
     * Must exist before the executor is built, because the ThreadPoolExecutor constructor throws
     * NullPointerException on a null queue.
     */
    private BlockingQueue<Runnable> workQueue ;

    public static int sdkVersion;

    /**
     * Set in initView and used by the static loading() and ending(), which MyTask calls on the
     * main thread.
     */
    private static ImageView loading_view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            // The queue must come before the executor that wraps it, and the handler must exist
            // before any task can finish and post to it.
            initWorkQueue();
            initThreadPoolExecutor();
            initHandler();

            mContext = InitPermissionActivity.this;

            // This directory becomes outPath, the root under which every copied asset tree is
            // written.
            File outPutFolder = getExternalFilesDir(null);
            Log.e("init", "onCreate: " + outPutFolder );
            // The layout is looked up by name at runtime; initView has to follow this call because
            // findViewById searches the inflated layout.
            setContentView(getResources().getIdentifier("permission", "layout", getPackageName()));

            initView();

            outPath = outPutFolder.getAbsolutePath();
            Log.e("unzip", "输出路径:" + outPath);

            // unzipAndcreateTag writes this flag only after every root copies without error, so a
            // partial copy is retried on the next launch.
            SharedPreferences sharedPreferences = getSharedPreferences("unzip_sp",
                    MODE_PRIVATE);
            boolean hasUnzip = sharedPreferences.getBoolean("has_unzip",
                    false);
            if(hasUnzip){
            gotoMain();
            }else{
            // The task keeps only a weak reference to the activity; its callbacks work through the
            // static fields.
            new MyTask(InitPermissionActivity.this).execute();
            }
            }

    private void initView() {
        loading_view = findViewById(R.id.loading_view);
    }

    private void initThreadPoolExecutor() {
        threadPoolExecutor =  new ThreadPoolExecutor(
                corePoolSize,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.SECONDS,
                workQueue);
    }

    private void initWorkQueue() {
        workQueue = new LinkedBlockingQueue<>(maximumPoolSize);
    }


    /**
     * When any permission is missing, the whole array is requested and the flow continues in
     * onRequestPermissionsResult; otherwise it proceeds as if granted.
     */
    private void initPermission() {
        mPermissionList.clear();
        for (int i = 0; i < permissions.length; i++) {
        if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
        mPermissionList.add(permissions[i]);
        }
        }
        if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
        noPermission = 1;
        Log.e("unzip", "mPermissionList.size() > 0 权限未通过");
        ActivityCompat.requestPermissions(this, permissions, permissionsRequestCode);
        } else {
        if (needUnObbFlag) {
        Log.e("unzip", "权限已通过且需要解压");
        new MyTask(InitPermissionActivity.this).executeOnExecutor(threadPoolExecutor);
        } else {
        Log.e("unzip", "权限已通过已解压过");
        gotoMain();
        }
        }
        }

        /**
         * Type 1 opens the app's details settings, and returning from there triggers
         * onActivityResult and a fresh check; any other type asks the system again. The message
         * comes from a string resource named "reason." plus the permission name, looked up at
         * runtime.
         */
        public void showNeedPermissionDialog(final String requestPermission, final int type) {
            new CommonDialog(this, getResources().getIdentifier("dialog","style", getPackageName()), new CommonDialog.OnCloseListener() {
        @Override
        public void onClick(Dialog dialog, boolean confirm) {
            dialog.dismiss();
            if (confirm) {
            if(type==1){
            startAppSettings(requestPermission);
            }else{
            ActivityCompat.requestPermissions(InitPermissionActivity.this, permissions, permissionsRequestCode);
            }
            } else {
            // Both callers in this file pass MOUNT_UNMOUNT_FILESYSTEMS, so declining here finishes
            // the activity.
            if(!Manifest.permission.WRITE_SETTINGS.equals(requestPermission)) {
            finish();
            }
            }
            }
            }).setMessage(getString(getResources().getIdentifier("reason."+requestPermission, "string", getPackageName())))
            .setTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())))
            .setPositiveButton("Đồng ý")
            .setNegativeButton("Không")
            .show();
            }

            /**
             * The "package:" URI opens this app's details page, and starting it for result with
             * code 100 routes the return through onActivityResult.
             */
            private void startAppSettings(String requestPermission) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
            startActivityForResult(intent,permissionsRequestCode);
            }


            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            Log.e("InitPermissionActivity","onRequestPermissionsResult:"+requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == permissionsRequestCode) {

            boolean hasDenied = false;

            // Any denied entry marks the request as denied; an empty grantResults array, as for an
            // interrupted request, leaves hasDenied false and proceeds as granted.
            for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
            hasDenied = true;
            }
            }
            if (hasDenied) {
            // When shouldShowRequestPermissionRationale is false, for example after "don't ask
            // again", a new system prompt would not appear, so type 1 sends the user to settings;
            // when it is true, type 0 asks again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            showNeedPermissionDialog(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, 1);
            } else {
            showNeedPermissionDialog(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, 0);
            }
            } else {
            if (needUnObbFlag) {
            Log.e("unzip", "权限已获取开始解压");
            new MyTask(InitPermissionActivity.this).executeOnExecutor(threadPoolExecutor);
            } else {
            Log.e("unzip", "无需解压执行跳转");
            gotoMain();
            }
            }
            }
            }

            /**
             * Finishing here keeps the back button from returning to this screen.
             */
            private void gotoMain() {
        Intent intent = new Intent();
        intent.setClass(InitPermissionActivity.this, MainActivity.class);
        startActivity(intent);
        InitPermissionActivity.this.finish();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult","onActivityResult==>resultCode=="+requestCode);
        if(requestCode==permissionsRequestCode){
        initPermission();
        }
        }


    /**
     * Runs on MyTask's worker thread. Every branch ends in unzipAndcreateTag, after creating the
     * folder if it is missing, so the existence and listing checks only choose which message is
     * logged.
     */
    public static void unZip(){
        Log.e("outPath:",outPath);
        File outPutFolder = new File(outPath);
        if (!outPutFolder.exists()){
            Log.e("unzip:","outPath目录"+outPath+"未创建,没有解压过");
            outPutFolder.mkdirs();
            unzipAndcreateTag(outPutFolder);
        }else{
            try{
                Log.e("unzip:","outPath目录"+outPath+"已创建,判断是否解压过");
                outPutFolder.listFiles();
                // listFiles returns null only for a non-directory or an I/O error; an empty
                // directory gives an empty array and takes the else branch.
                if(outPutFolder.listFiles() == null
                        ){
                    Log.e("unzip: judge","outPath目录"+outPath+"已创建,但是里面目录为空");
                    unzipAndcreateTag(outPutFolder);
                }
                else {
                    Log.e("unzip: judge","outPath目录"+outPath+"已创建,但是里面目录不为空 点了游戏里面的修复按钮 其他文件删了但是会有一个il2cpp");
                    unzipAndcreateTag(outPutFolder);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * The tag file is created, and the copy marked done, only after every listed asset root has
     * been copied without an error; otherwise the next start copies again.
     */
    private static void unzipAndcreateTag(File outPutFolder) {
        // 解压并创建一个解压完成的标签
        List<String> assetName = getAssetName();
        // Starts true and is ANDed with each result. If only "vtc/misc" fails, the other four
        // roots are still copied, because &= always evaluates its right side, but copied ends
        // false and no tag is written.
        boolean copied = true;
        for (String s : assetName) {
            copied &= deepFile(mContext,s,outPutFolder.getAbsolutePath());
        }
        // The tag file is created first and then the preference; apply() writes the preference
        // asynchronously.
        if (copied) {
            createUnzipTagFile();
            mContext.getSharedPreferences("unzip_sp", MODE_PRIVATE).edit().putBoolean("has_unzip", true).apply();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Touches a view, so it must run on the main thread; the linear interpolator keeps the
     * rotation speed constant.
     */
    private static void loading(){
        Animation loading_anim = AnimationUtils.loadAnimation(mContext, R.anim.loading);
        loading_anim.setInterpolator(new LinearInterpolator());
        loading_view.setVisibility(View.VISIBLE);
        loading_view.startAnimation(loading_anim);
    }

    /**
     * Hides the view and stops its animation once the copy task has finished.
     */
    private static void ending(){
        loading_view.setVisibility(View.GONE);
        loading_view.clearAnimation();
    }


    /**
     * Each of the five roots must start with "vtc/", because deepFile strips that prefix to build
     * the output path.
     */
    public static List<String> getAssetName(){
        List<String> assetName = new ArrayList<>();
        assetName.add("vtc/assetbundle");
        assetName.add("vtc/misc");
        assetName.add("vtc/pack");
        assetName.add("vtc/scriptspak");
        assetName.add("vtc/version");
        return assetName;
    }
    //创建标签
    public static void createUnzipTagFile() {
        // createNewFile returns false when the file already exists, so a repeat run neither logs
        // nor throws.
        File unzipFlagFile = new File(outPath + "/needUnObbFlag.txt");
        try {
            if (unzipFlagFile.createNewFile()) {
                Log.e("unzip", "解压完成");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //解压并输出到本地; false when a file could not be copied
    public static boolean deepFile(Context mContext, String assetPath, final String outPutFilePath) {
        // Any failure in a subtree clears this flag through &=, and the caller sees false.
        boolean copied = true;
        try{
            //如果是文件夹，则返回文件夹里面的文件名字符串数组
            String[] list = mContext.getAssets().list(assetPath);
            // Drops everything up to "vtc/". For example, asset "vtc/misc/a.txt" with root "/x"
            // gives "/x/misc/a.txt", since split yields "" and "misc/a.txt".
            String newPath = outPutFilePath+"/"+assetPath.split("vtc/")[1];
            // An empty listing is treated as a file, so an empty asset folder reaches open() and
            // fails with an IOException, which is printed and counts as a failed copy.
            if(list.length>0){//如果此文件夹下包含其他文件与文件夹
                File folder = new File(newPath);
                // mkdirs also creates any missing parent directories for nested folders.
                folder.mkdirs();
                for(String filePath : list){
                    String newAssetPath = assetPath+"/"+filePath;
                    // The same output root is passed down, because newPath is rebuilt from the
                    // full asset path at every level.
                    copied &= deepFile( mContext, newAssetPath ,outPutFilePath);
                    // Trims "vtc/misc/a.txt" back to "vtc/misc", so each listed entry is appended
                    // to the folder rather than to the previous entry.
                    assetPath = newAssetPath.substring(0,newAssetPath.lastIndexOf('/'));
                }
            }else{//是文件，直接输出流拷贝不需要递归即可，拷贝完毕后关闭流
                // An existing file at newPath is overwritten, so running the extraction again
                // replaces earlier output. Both streams are closed on every path.
                try (InputStream is = mContext.getAssets().open(assetPath);
                     FileOutputStream fos = new FileOutputStream(new File(newPath))) {
                    // read fills at most 1024 bytes and returns -1 at the end of the stream;
                    // writing only byteCount bytes handles a partly filled last chunk.
                    byte[] buffer = new byte[1024];
                    int byteCount=0;
                    while((byteCount=is.read(buffer))!=-1) {//循环从输入流读取
                        //buffer字节
                        fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                    }
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
            // Covers a failed listing, a failed open, and a failed read or write.
            copied = false;
        }
        return copied;
    }

    /**
     * Copies one asset path with deepFile and then counts down the shared latch, so a caller can
     * await all such threads; deepFile's result is not kept.
     */
    static class ThreadTest1 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder;
        public ThreadTest1(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }
        @Override
        public void run() {
            Log.e("ttt","run1: 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath, this.sdcardOutPutFolder.getAbsolutePath() );
            Log.e("ttt","run1: 执行完成" );
            latch.countDown();
        }
    }

    /**
     * Behaves the same as ThreadTest1 apart from its log tag.
     */
    static class ThreadTest2 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder ;

        public ThreadTest2(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }

        @Override
        public void run() {
            Log.e("ttt","run2: 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath,  this.sdcardOutPutFolder.getAbsolutePath());
            Log.e("ttt","run2: 执行完成" );
            latch.countDown();
        }
    }

    static class ThreadTest3 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder ;
        public ThreadTest3(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }

        @Override
        public void run() {
            Log.e("ttt","run3: 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath,  this.sdcardOutPutFolder.getAbsolutePath() );
            Log.e("ttt","run3: 执行完成" );
            latch.countDown();
        }
    }

    static class ThreadTest4 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder ;
        public ThreadTest4(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }

        @Override
        public void run() {
            Log.e("ttt","run4: 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath,  this.sdcardOutPutFolder.getAbsolutePath() );
            Log.e("ttt","run4: 执行完成" );
            latch.countDown();
        }
    }

    static class ThreadTest5 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder ;
        public ThreadTest5(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }

        @Override
        public void run() {
            Log.e("ttt","run5: 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath,  this.sdcardOutPutFolder.getAbsolutePath() );
            Log.e("ttt","run5: 执行完成" );
            latch.countDown();
        }
    }

    static class ThreadTest6 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder ;
        public ThreadTest6(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }

        @Override
        public void run() {
            Log.e("ttt","run6 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath,  this.sdcardOutPutFolder.getAbsolutePath() );
            Log.e("ttt","run6: 执行完成" );
            latch.countDown();
        }
    }

    static class ThreadTest7 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder ;
        public ThreadTest7(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }
        @Override
        public void run() {
            Log.e("ttt","run7: 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath,  this.sdcardOutPutFolder.getAbsolutePath() );
            Log.e("ttt","run7: 执行完成" );
            latch.countDown();
        }
    }

    static class ThreadTest8 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder ;
        public ThreadTest8(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }

        @Override
        public void run() {
            Log.e("ttt","run8: 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath,  this.sdcardOutPutFolder.getAbsolutePath() );
            Log.e("ttt","run8: 执行完成" );
            latch.countDown();
        }
    }

    /**
     * Behaves the same as ThreadTest1 apart from its log tag.
     */
    static class ThreadTest9 extends  Thread{
        CountDownLatch latch;
        String assetPath;
        File sdcardOutPutFolder;
        public ThreadTest9(CountDownLatch latch, String assetPath, File sdcardOutPutFolder) {
            this.latch = latch;
            this.assetPath = assetPath;
            this.sdcardOutPutFolder = sdcardOutPutFolder;
        }

        @Override
        public void run() {
            Log.e("ttt","run9: 执行开始:" + assetPath);
            deepFile(mContext,this.assetPath,   this.sdcardOutPutFolder.getAbsolutePath() );
            Log.e("ttt","run9: 执行完成" );
            latch.countDown();
        }
    }

    /**
     * Static nested so the task holds no strong reference to the activity; its callbacks reach the
     * UI through the static fields.
     */
    private static class MyTask extends AsyncTask<Void, Void, String>{
        private WeakReference<InitPermissionActivity> activityReference;

        MyTask(InitPermissionActivity context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the view and the toast can be used
            // here.
            loading();
            Toast.makeText(mContext,"loading...about 30s",Toast.LENGTH_LONG).show();
        }
        @Override
        protected String doInBackground (Void...params){
            // Blocks this worker until every root has been processed, successful or not.
            unZip();
            return "task finished";
        }

        @Override
        protected void onPostExecute(String result) {
            ending();
            // Runs on the main thread after the copy, whether or not it succeeded; message 1 makes
            // the handler call gotoMain.
            handler.sendEmptyMessage(1);
        }
    }


    /**
     * Created in onCreate on the main thread, so messages are handled there. Returning false lets
     * Handler.handleMessage run afterward, which does nothing by default.
     */
    private void initHandler(){
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                Log.e("handler","handleMessage: handler");
                // Only message 1, sent by MyTask.onPostExecute, leads to MainActivity.
                if (msg.what == 1 ) {
                    Log.e("ttt","结束时间:" + System.currentTimeMillis()/1000);
                    gotoMain();
                }
                return false;
            }
        });
    }
}
