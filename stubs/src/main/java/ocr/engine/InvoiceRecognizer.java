// Stand-in for the invoice recognition engine, outside code that no registry serves and that is
// not rebuilt here. It reads no field: it answers the result form that the check screen reads,
// with the invoice's section empty, so the fields come from the QR code, the extras and the user.
package ocr.engine;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceRecognizer {
    public static String recognize(File photo) throws JSONException {
        if (!photo.isFile()) {
            throw new IllegalArgumentException("no photo: " + photo);
        }
        return new JSONObject().put("_增值税发票", new JSONObject()).toString();
    }
}
