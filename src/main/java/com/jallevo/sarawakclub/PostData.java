/*
 * Uploads one image file as a multipart/form-data POST and returns the server's reply. Callers
 * pass a data type, a file path, a target URL and a source tag, then call triggerPost, which
 * handles only "IMAGE" and delegates to PostImage. PostImage decodes the file and re-encodes it as
 * JPEG at a quality chosen by the source tag. It streams the JPEG as the single file part and
 * stores the reply body in returnMsg.
 */
package com.jallevo.sarawakclub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class PostData {
    private String returnMsg = "";

    private String dataType;
    private String data;
    private String url;
    private String from;

    public PostData() {
    }

    public PostData(String dataType, String data,String url,String from) {
        this.dataType = dataType;
        this.data = data;
        this.url = url;
        this.from = from;
    }

    /**
     * Returns the reply body on success, "FAILED" when the upload fails for any caught reason, and
     * "ERR" for any other type; the match is case-sensitive and a null dataType throws.
     */
    public String triggerPost(){
        if(dataType.equals("IMAGE")){
            if(this.PostImage()){
                return  returnMsg;
            }
            else{
                return  "FAILED";
            }
        }else
        {
            return "ERR";
        }
    }



    private boolean PostImage() {
        boolean val = false;

        // An empty path returns false without opening a connection; a null path throws here,
        // outside the try.
        if(!data.equals("")) {
            Log.d("PData", data);

            try {

                URL u = new URL(url);
                // The log masks the value of the s query parameter.
                Log.d("Saradise", "Url "+url.replaceAll("&s=[^&]*", "&s=***"));

                String path = data;
                Log.d("Saradise", "Path "+path);

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                String boundary =  "*****";

                HttpURLConnection connection = (HttpURLConnection) u.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
                connection.setRequestProperty("file_content","image.jpg");

                // The body is the boundary line, the part headers and a blank line, then the image
                // bytes, then CRLF and the closing boundary with two trailing hyphens.
                DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                request.writeBytes(twoHyphens + boundary + lineEnd);
                request.writeBytes("Content-Disposition: form-data; name=\"file_content\"; filename=\"image.jpg\" " + lineEnd);
                request.writeBytes("Content-Transfer-Encoding: gzip" + lineEnd);
                request.writeBytes(lineEnd);

                try {
                    // The path may arrive URL-encoded, e.g. with %20 for a space, so it is decoded
                    // before the file is read.
                    path = URLDecoder.decode(path, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    Log.e("Exception Error:",e1+"");
                }
                // decodeFile returns null for a missing or undecodable file; compress then throws
                // NullPointerException, which is caught below and reported as a failed upload.
                Bitmap bmp = BitmapFactory.decodeFile(path);

                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                // Quality depends on the source tag: PROFILE gives 50, SOCIAL gives 100 and any
                // other tag gives 30. A null tag throws inside the try and ends as a failure.
                if(from.equals("PROFILE")){
                    bmp.compress(Bitmap.CompressFormat.JPEG, 50, bytearrayoutputstream);
                }else if(from.equals("SOCIAL")){
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
                }else{
                    bmp.compress(Bitmap.CompressFormat.JPEG, 30, bytearrayoutputstream);
                }
                ByteArrayInputStream inputStream = new ByteArrayInputStream(bytearrayoutputstream.toByteArray());

                int length = 0;
                // From here on, the name data means this 1024-byte buffer, not the path field; the
                // loop copies the JPEG in chunks of up to that size.
                byte data[] = new byte[1024];
                while ((length = inputStream.read(data)) != -1) {
                    Log.d("Data", "Dt=" + data.toString());
                    request.write(data, 0, length);
                }
                inputStream.close();

                request.writeBytes(lineEnd);
                request.flush();
                request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                request.flush();
                request.close();

                String responseMessage = connection.getResponseMessage();
                Log.d("Response1",responseMessage);

                // For an error status, getInputStream below throws IOException, so a 4xx or 5xx
                // reply ends as "FAILED".
                int responseCode = connection.getResponseCode();
                Log.d("Response Code",""+responseCode);

                InputStream in = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // The UTF-8 reply is read in full, up to 512 chars per read.
                char[] rawBuffer = new char[512];
                StringBuilder output = new StringBuilder();
                int readSize;
                while ((readSize = reader.read(rawBuffer)) != -1) {
                    output.append(rawBuffer, 0, readSize);
                }

                connection.disconnect();
                Log.d("Response2", output.toString());
                returnMsg = output.toString();
                val = true;


            } catch (MalformedURLException e) {
                Log.e("PTrackerSession", "URL Malformed ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("PCommunitySession", "IO Exception ", e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("PCommunitySession", "Exception ", e);
                e.printStackTrace();
            }

        }

        return val;
    }
}
