package ir.evdadex.prosmartfan;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import io.paperdb.Paper;

public class QrCodeGenertorActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_genertor);
        ImageView qrImage = findViewById(R.id.QR_Image);
        String qrText;
        try {
            // Builds the same six colon-separated fields that NoConnectionActivity parses, with
            // the defaults from DefaultValues. An empty address or network SSID gives an empty
            // inner field, and the parser keeps it.
            qrText = "AEK.IR:"
                    + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + ":"
                    + Paper.book().read("AP_MODE_SERVER_PASS", DefaultValues.SERVER_DEFAULT_PASSWORD) + ":"
                    + Paper.book().read("SERVER_ADDRESS", "") + ":"
                    + Paper.book().read("NETWORK_SSID", "") + ":"
                    + Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE");
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // 800 x 800 pixel QR bitmap. On any failure the image is simply left empty.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(qrText, BarcodeFormat.QR_CODE, 800, 800);
            qrImage.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
