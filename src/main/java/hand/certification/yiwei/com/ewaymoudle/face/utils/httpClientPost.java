/*
 * Uploads the file at the static filepath as the multipart part "image_file" and reads
 * "hackness_score" from the reply into Constants.SCORE. Only a 200 reply whose score is under 0.99
 * stores that score. A higher score, unparsable JSON, another status or an I/O error stores FAILED
 * (1) instead. Every outcome sends message 3333 to the handler, and on I/O errors the exception is
 * then rethrown. Callers must set filepath before the call and read Constants.SCORE only after
 * 3333 arrives.
 */
package hand.certification.yiwei.com.ewaymoudle.face.utils;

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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class httpClientPost
    {
        public static final String POST_URL="http://api.service.example/hackness/image_detection/stateless";
        /**
         * Read once per call when the FileBody is made.
         */
        public static String filepath ="";
        /** A score above 0.99: what the screens read as a failed check. */
        private static final double FAILED = 1;
        public static void HttpClientPost(Handler handler) throws ClientProtocolException,
                IOException {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost post = new HttpPost(POST_URL);

            //实例化文件体,理解为：实例化流
            FileBody fileBody = new FileBody(new File(filepath));

            //开始实例化多组件实体
            MultipartEntity entity = new MultipartEntity();

            //把文件体当作组件添加到多组件实体中
            entity.addPart("image_file", fileBody);
            post.setEntity(entity);
            post.setHeader("Authorization", "AUTHORIZATION");

            try {
                HttpResponse response = httpclient.execute(post);



                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // 接收服务器回复信息
                    HttpEntity entitys = response.getEntity();
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(entitys.getContent()));
                    // Only the first line of the body is parsed, so a JSON reply spread over
                    // several lines fails as a JSONException and counts as FAILED.
                    String line = reader.readLine();
                    Message message=Message.obtain();
                    message.what=3333;
                    try
                    {
                        JSONObject jsonObject = new JSONObject(line);
                        double score = jsonObject.getDouble("hackness_score");
                        // This is the same 0.99 bound the screens test. For example, 0.42 is
                        // stored as it is, while 0.99 or 0.995 both become 1.
                        if(score<0.99){
                            Constants.SCORE=score;
                        }else {
                            Constants.SCORE=FAILED;
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Constants.SCORE=FAILED;
                    }

                    // On success the message has no obj; the handler gets the outcome from
                    // Constants.SCORE.
                    handler.sendMessage(message);
                } else {
                    // 接受服务器状态码和错误信息
                    HttpEntity r_entity = response.getEntity();

                    String responseString = EntityUtils.toString(r_entity);
                    // The status code, reason phrase and body go to the handler as obj, so a
                    // failed call can show why.
                    String  err="\r\n错误码是："+response.getStatusLine().getStatusCode()+"  "
                            +response.getStatusLine().getReasonPhrase()
                            +"\r\n出错原因是："+responseString;
                    Log.e("httpClientPost",responseString);
                    Message message=Message.obtain();
                    // SCORE is set before the message is sent, so the handler reads this call's
                    // outcome.
                    Constants.SCORE=FAILED;
                    message.what=3333;
                    message.obj=err;
                    handler.sendMessage(message);
                }
            } catch (IOException e) {
                // no answer (no network, or the connection broke): the screens show it as a failed check
                Constants.SCORE=FAILED;
                // The handler is told, with no obj, before the exception goes up to the caller.
                handler.sendEmptyMessage(3333);
                throw e;
            } finally {
                // 释放资源
                httpclient.getConnectionManager().shutdown();
            }




        }
    }
