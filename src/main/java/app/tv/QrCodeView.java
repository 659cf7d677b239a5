/*
 * Turns a string into a QR module grid with ZXing's QRCodeWriter and paints it as black squares on
 * a white square, centred in the padded area. setText rebuilds the grid and asks for a redraw, and
 * onDraw only reads the last grid built. Null, empty or unencodable text therefore draws nothing.
 */
package app.tv;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * 管理地址二维码 — setText 把文字编成 QR 码 (com.google.zxing:core) 并画成黑白方块;
 * null 或空串清空.
 */
public final class QrCodeView extends View {
    public String text;
    public BitMatrix matrix;
    public final Paint paint = new Paint();

    public QrCodeView(Context context) {
        this(context, null);
    }

    public QrCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(false);
    }

    public final void setText(String value) {
        text = value;
        matrix = null;
        if (value != null && value.length() > 0) {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 leaves a one-module light border inside the matrix itself, so onDraw
            // needs no extra quiet zone.
            hints.put(EncodeHintType.MARGIN, 1);
            try {
                // Width and height 0 let ZXing return the code at its natural size, one bit per
                // module, so all scaling happens in onDraw; text too long for a QR code throws and
                // leaves matrix null.
                matrix = new QRCodeWriter().encode(value, BarcodeFormat.QR_CODE, 0, 0, hints);
            } catch (WriterException | IllegalArgumentException e) {
                matrix = null;
            }
        }
        invalidate();
    }

    public final String getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        BitMatrix m = matrix;
        if (m == null) {
            return;
        }
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The larger matrix side sets the module count, so the code fits both ways within the
        // shorter view side.
        int modules = Math.max(m.getWidth(), m.getHeight());
        if (w <= 0 || h <= 0 || modules <= 0) {
            return;
        }
        // Whole pixels per module keep the squares sharp; the code is centred in the view.
        int side = Math.min(w, h);
        // For example, a 300 px side and 29 modules give 300 / 29 = 10, so cells are 10 px and the
        // code is 290 px. With 20 px and 29 modules the integer result is 0, so the fractional 20
        // / 29 is used and the code still fits.
        float cell = side / modules >= 1 ? side / modules : (float) side / modules;
        float size = cell * modules;
        float left = getPaddingLeft() + (w - size) / 2f;
        float top = getPaddingTop() + (h - size) / 2f;
        // The white square under the whole code gives the dark modules their contrast whatever the
        // view's background is.
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + size, top + size, paint);
        paint.setColor(Color.BLACK);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    float l = left + x * cell;
                    float t = top + y * cell;
                    canvas.drawRect(l, t, l + cell, t + cell, paint);
                }
            }
        }
    }
}
