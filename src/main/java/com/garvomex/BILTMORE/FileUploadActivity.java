package com.garvomex.BILTMORE;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class FileUploadActivity extends ActionBarActivity {

    private static final int REQUEST_CODE_FILE = 1;
    String fileID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileID = getIntent().getStringExtra("fileid");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "File Browser"), REQUEST_CODE_FILE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_FILE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            new UploadFile().execute(data.getData());
        } else {
            finish();
        }
    }

    private class UploadFile extends AsyncTask<Uri, Void, Boolean> {
        private final HttpClient Client = new DefaultHttpClient();

        @Override
        protected Boolean doInBackground(Uri... uri) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = getContentResolver().openInputStream(uri[0])) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                }
                HttpPost request = new HttpPost("http://a.portal.example/p/xs.upload_file?fileid=" + fileID);
                request.setEntity(new ByteArrayEntity(bytes.toByteArray()));
                HttpResponse response = Client.execute(request);
                String stored = EntityUtils.toString(response.getEntity());
                Log.v("upload", stored);
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            Toast.makeText(FileUploadActivity.this, uploaded ? "File uploaded" : "File not uploaded", Toast.LENGTH_LONG).show();
            finish();
        }
    }
}
