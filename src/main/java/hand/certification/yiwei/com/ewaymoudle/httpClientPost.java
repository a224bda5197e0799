/*
 * Uploads a file as a multipart form to a fixed liveness endpoint and reports the reply through a
 * Handler. The request blocks until the server answers, so it must run on a background thread. A
 * success sends message 444 with the first line of the body; any other status sends 555 with the
 * file path and the error text.
 */
package hand.certification.yiwei.com.ewaymoudle;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class httpClientPost {
    public static final String POST_URL = "http://api.service.example/liveness/silent_detection/stateless";
    /**
     * Builds the form from two parts: the file as video_file, and return_image set to "1".
     */
    public static void HttpClientPost(String filepath, Handler handler) throws ClientProtocolException,
            IOException {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost post = new HttpPost(POST_URL);


        //实例化文件体,理解为：实例化流
        FileBody fileBody = new FileBody(new File(filepath));
        //实例化字符串体，理解为实例化字符串
        StringBody returnImage =  new StringBody("1");

        //开始实例化多组件实体
        MultipartEntity entity = new MultipartEntity();

        //把文件体当作组件添加到多组件实体中
        entity.addPart("video_file", fileBody);
        //把字符串体当作组件添加到多组件实体中
        entity.addPart("return_image", returnImage);
        // -----------上面相当于HTML的表单form
        // 一个完整表单向服务器提交时，最后需要多一个结尾，标示整个表单结束
        // MultipartEntity核心就是两行 分界线 和 结尾

        post.setEntity(entity);
        // The finally block shuts down the client's connections whether the call returns, reads or
        // throws; exceptions still reach the caller.
        try {
            HttpResponse response = httpclient.execute(post);



            // Only status 200 counts as success; every other code, redirects included, goes to the
            // error branch.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 接收服务器回复信息
                HttpEntity entitys = response.getEntity();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(entitys.getContent()));
                // Only the first line of the body is read and forwarded, so a reply that spans
                // several lines is cut short.
                String line = reader.readLine();
                Message message = Message.obtain();
                message.what = 444;
                message.obj = line;
                handler.sendMessage(message);

                System.out.println(line);
                Log.e("httpClientPost", line);
            } else {
                // 接受服务器状态码和错误信息
                HttpEntity r_entity = response.getEntity();

                // On failure, the whole body is read so that it can be joined with the status code
                // and reason phrase.
                String responseString = EntityUtils.toString(r_entity);
                String err = "\r\n错误码是：" + response.getStatusLine().getStatusCode() + "  "
                        + response.getStatusLine().getReasonPhrase()
                        + "\r\n出错原因是：" + responseString;
                Log.e("httpClientPost", responseString);

                // The file path goes first so the receiver can tell which upload failed.
                final String inputLine = filepath + "\r\n" + err;
                Message message = Message.obtain();
                message.what = 555;
                message.obj = inputLine;
                handler.sendMessage(message);
            }
        } finally {
            // 释放资源
            httpclient.getConnectionManager().shutdown();
        }


    }


}
