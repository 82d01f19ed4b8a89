/*
 * Exposes file hashing and part upload to uni-app JavaScript by wrapping FilePart and turning its
 * results into JSON objects with code, msg and data, where code 0 means success and -1 failure.
 * Both methods run off the UI thread; getFileMd5 answers before it returns, while uploadFile
 * returns at once and its callback fires later from FilePart's upload thread.
 */
package io.dcloud.uniplugin.frode;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileParter extends UniModule {
    String TAG ="FileParter";
    /**
     * Runs off the UI thread and hashes synchronously within this call. The callback receives code
     * -1 with the path when the file is missing or can't be read, otherwise code 0 with the
     * lowercase hex digest in data.
     */
    @UniJSMethod(uiThread = false)
    public void  getFileMd5(String filePath,final UniJSCallback callback)
    {
        File file = new File(filePath);
        if (!file.exists()){
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", -1);
                data.put("msg", "文件不存在:" + filePath);
                callback.invoke(data);
            }
            return;
        }
        String md5 = FilePart.getFileMd5(filePath);
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", md5 == null ? -1 : 0);
            data.put("msg", md5 == null ? "获取失败:" + filePath : "获取成功!");
            data.put("data", md5);
            callback.invoke(data);
        }
    }
    @UniJSMethod(uiThread = false)
    public void uploadFile(final JSONObject options, final UniJSCallback callback) {

        Log.d(TAG,"uploadFile--"+options);
        // 解析参数
        String filePath = options.getString("filePath");

        // startIndex and endIndex must be present, since the Integer values are unboxed to int and
        // a missing key throws here, before the upload starts or any callback is invoked.
        int startIndex = options.getInteger("startIndex");
        int endIndex = options.getInteger("endIndex");
        String tag = options.getString("tag");
        String url = options.getString("url");
        JSONObject headerOptions = options.getJSONObject("headers");
        Map<String, String> headers = new HashMap<>();
        if (headerOptions!=null){
            for (Map.Entry<String, Object> objectEntry : headerOptions.entrySet()) {
                // Header values must be strings; the cast throws for numbers or other JSON types
                // instead of converting them.
                headers.put(objectEntry.getKey(),(String) objectEntry.getValue());
            }
        }
        Log.d(TAG,"uploadFile解析参数:filePath:" + filePath + ",startIndex:" + startIndex + ",endIndex:" + endIndex + ",tag:" + tag + ",url:" + url + ",headers:" + headers);
        // The tag is echoed in data on both outcomes so JavaScript can match replies to parts
        // uploaded at the same time.
        FilePart.uploadPart(filePath, startIndex, endIndex, tag, url, headers, new FilePart.Callback() {
            @Override
            public void onSuccess(String tag) {
                Log.e("TAG","上传成功:"+tag);
                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("code", 0);
                    data.put("msg", "上传成功!");
                    data.put("data", tag);
                    callback.invoke(data);
                }
            }

            @Override
            public void onFail(String tag, String msg) {
                Log.e("TAG","上传失败:"+tag+","+msg);
                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("code", -1);
                    // msg carries either the non-200 status text or the exception message, which
                    // can be null and then appears as null.
                    data.put("msg", "上传失败:"+msg);
                    data.put("data", tag);
                    callback.invoke(data);
                }

            }
        });
    }
}
