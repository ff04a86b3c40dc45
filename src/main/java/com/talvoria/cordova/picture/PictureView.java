/*
 * Shows a bitmap full screen and lets the user drag it, pinch-zoom it, double-tap to zoom in or
 * restore it, tap to close the activity and long-press for a forward/save/cancel sheet.
 * setActivity and setParameter must be called before setImageBitmap, which reads the display
 * through the activity and works out the fitted size and the blank margins (horizontalDistance,
 * verticalDistance) that the drag and zoom code clamp against. onTouchEvent routes each gesture:
 * DOWN starts a drag and a long-press timer, MOVE drags or zooms through layout and setFrame, and
 * UP chooses between a double click, a delayed single click and a plain release. If a pinch
 * shrinks the image until neither axis overflows the screen, lifting a finger starts an AsyncTask
 * that grows the frame back to the frame first recorded in onLayout.
 */
package com.talvoria.cordova.picture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PictureView extends ImageView {

    // 用于标记当前操作模式
    private enum MODE {
        NONE, DRAG, ZOOM
    }

    private Activity activity;
    private Bitmap bitmap;
    private String parameter;
    /**
     * Passed to Activity.setResult when Forward is tapped; the value goes through unchanged.
     */
    private static final int RESULT_CODE_FORWARD = 195543258;

    // 图片未缩放时距离父布局的左、上、右、下距离
    private int startLeft = -1;
    /**
     * -1 means not yet recorded. onLayout tests only startTop, and its first pass fills all four.
     */
    private int startTop = -1;
    private int startRight = -1;
    private int startBottom = -1;

    // 屏幕宽高
    private int screenWidth;
    private int screenHeight;
    // 图片未缩放时原始宽高
    private int originalWidth;
    private int originalHeight;

    // 图片滑动到边框时，两边的空白距离（缩放会产生变化）
    private int horizontalDistance;
    /**
     * Half of the gap between the screen and the fitted image on each axis. setScale changes only
     * one of them: verticalDistance if it is nonzero, otherwise horizontalDistance.
     */
    private int verticalDistance;

    // 缩放的最大最小宽度
    private int maxWidth;
    /**
     * Checked against the current getWidth before each zoom step, so one large step can go past
     * these bounds.
     */
    private int minWidth;

    // 上一次放大的距离
    private float lengthBeforeZoom;
    // 本次放大的距离
    private float lengthAfterZoom;

    // 当这两个值为true时才允许对应方向的拖动（图片在该方向上超出屏幕）
    private boolean isVerticalControl = false;
    /**
     * Set by setScale and cleared by a double-click restore; onTouchMove keeps an axis fixed while
     * its flag is false.
     */
    private boolean isHorizontalControl = false;

    private int currentLeft;
    private int currentTop;
    private int currentRight;
    private int currentBottom;

    // 用于判断是否需要回弹动画
    private boolean isScaleAnimation = false;
    /**
     * Time of the first DOWN in a tap sequence; count holds the number of DOWNs since the last
     * reset.
     */
    private long beginDown = 0;

    private int count = 0;
    private int currentX;
    private int currentY;
    private int startX;
    private int startY;
    private MODE mode = MODE.NONE;
    private static final int DOUBLE_CLICK_TIMEOUT = 250;
    private static final int LONG_PRESS_TIMEOUT = 500;

    private ClickRunnable clickRunnable = new ClickRunnable();
    private LongPressRunnable longPressRunnable = new LongPressRunnable();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, so both
     * runnables run on that thread.
     */
    private Handler clickHandler = new Handler();
    private Handler longPressHandler = new Handler();

    private final String FIRST_DIRECTORY = "netcall";
    private final String SECOND_DIRECTORY = "NG_Images";

    public PictureView(Context context) {
        super(context);
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    /**
     * activity must already be set. Example: a 2000x1000 bitmap on a 1080x1920 screen gives scale
     * min(0.54, 1.92) = 0.54, fitted size 1080x540, horizontalDistance 0 and verticalDistance 690.
     */
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.bitmap = bitmap;
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // 获取图片按宽高比适应屏幕的宽度scale
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scale = Math.min(screenWidth * 1.0f / w, screenHeight * 1.0f / h);

        // 假设图片最大宽度能放大到屏幕宽度的3倍
        maxWidth = screenWidth * 3;
        // 假设图片最小宽度能缩小到屏幕宽度的一半
        minWidth = screenWidth / 2;
        // 原始宽高为图片按宽高比适应到屏幕的宽高
        originalWidth = (int) (w * scale);
        originalHeight = (int) (h * scale);
        horizontalDistance = (screenWidth - originalWidth) / 2;
        verticalDistance = (screenHeight - originalHeight) / 2;

        // Saves again each time a bitmap is set while the parameter is autosaveimage.
        if ("autosaveimage".equalsIgnoreCase(parameter)) {
            saveImageToPhotoAlbum();
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // 图片初始化布局时将其边框距离父布局的左、上、右、下距离先记录下来
        if (startTop == -1) {
            startLeft = l;
            startTop = t;
            startRight = r;
            startBottom = b;
            // Each axis scale is 2·screen/original − 1; the larger one is used. A 1080x540 fitted
            // image on a 1080x1920 screen gives xScale 1 and yScale ≈ 6.11. After setScale
            // enlarges the frame, setFrame moves it to the top-left corner with twice the updated
            // margins taken off its size.
            if ("true".equals(parameter)) {
                float yScale = (float)(2 * screenHeight / (double)originalHeight - 1);
                float xScale = (float)(2 * screenWidth / (double)originalWidth - 1);

                float scale = Math.max(yScale, xScale);
                setScale(scale);

                int left = 0;
                int top = 0;
                int right = getWidth() - 2 * horizontalDistance;
                int bottom = getHeight() - 2 * verticalDistance;
                setFrame(left, top, right, bottom);
            }
        }
    }

    /**
     * Always returns true, so the view keeps getting the rest of each gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action & MotionEvent.ACTION_MASK) {
            // 手指压下屏幕
            case MotionEvent.ACTION_DOWN:
                count++;
                // Only the first DOWN of a sequence sets beginDown, so a second tap is timed from
                // the first.
                if (count == 1) {
                    beginDown = System.currentTimeMillis();
                }
                onTouchDown(event);
                // A second DOWN cancels the pending single click, so a double tap doesn't close
                // the activity.
                if (clickRunnable != null) {
                    clickHandler.removeCallbacks(clickRunnable);
                }
                longPressHandler.postDelayed(longPressRunnable, LONG_PRESS_TIMEOUT);
                break;

            // 移动手指
            case MotionEvent.ACTION_MOVE:
                // Moving more than 20 px on either axis from the DOWN point cancels the long
                // press.
                if (Math.abs(x - startX) > 20.0f || Math.abs(y - startY) > 20.0f) {
                    longPressHandler.removeCallbacks(longPressRunnable);
                }
                onTouchMove(event);
                break;

            // 手指离开屏幕
            case MotionEvent.ACTION_UP:
                longPressHandler.removeCallbacks(longPressRunnable);
                // Example: a tap released 100 ms after its DOWN posts the click for 150 ms later.
                // A second DOWN before then cancels it and makes count 2, and if that tap is
                // released within 250 ms of the first DOWN it becomes a double click. Released
                // later, count resets and onTouchUp finds too much time has passed to close.
                if (System.currentTimeMillis() - beginDown <= DOUBLE_CLICK_TIMEOUT) {
                    if (count == 2) {
                        count = 0;
                        onDoubleClick();
                    } else {
                        clickHandler.postDelayed(clickRunnable, 150);
                    }
                } else {
                    count = 0;
                    onTouchUp();
                }
                break;

            // 当屏幕上有多个点被按住，松开其中一个点时触发（即非最后一个点被放开时）
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one finger ends the zoom and runs the bounce-back if the last shrink
                // step asked for it.
                mode = MODE.NONE;
                if (isScaleAnimation) {
                    doScaleAnimation();
                }
                break;

            // 当屏幕上已经有一个点被按住，此时再按下其他点时触发
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;

            default:
                break;
        }
        return true;
    }

    // 手指按下屏幕
    private void onTouchDown(MotionEvent event) {
        mode = MODE.DRAG;

        currentX = (int) event.getRawX();
        currentY = (int) event.getRawY();
        startX = (int) event.getX();
        // startY is the raw y minus the view's top, so currentY − startY in onTouchMove gives a
        // top that keeps the finger's offset inside the view.
        startY = currentY - getTop();
    }

    // 双击：图片不超过屏幕时放大，否则还原到初始位置和大小
    private void onDoubleClick() {
        if (getWidth() <= screenWidth && getHeight() <= screenHeight) {
            // Example: width 1080, maxWidth 3240 gives scale 5. setScale then moves each side
            // 1080·4/4 = 1080 px, so the width reaches exactly 3240.
            float scale = (float)(2 * maxWidth / (double)getWidth() - 1);
            setScale(scale);
        } else {
            // Restores the fitted margins, turns off dragging on both axes and snaps back to the
            // frame recorded in onLayout.
            horizontalDistance = (screenWidth - originalWidth) / 2;
            verticalDistance = (screenHeight - originalHeight) / 2;


            isHorizontalControl = false;
            isVerticalControl = false;
            setFrame(startLeft, startTop, startRight, startBottom);
        }
    }

    private void onTouchUp() {
        mode = MODE.NONE;
        // Closes with a fade only if under 250 ms have passed since the first DOWN; ClickRunnable
        // calls this 150 ms after a short tap.
        if (activity != null && (System.currentTimeMillis() - beginDown) < 250) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            count = 0;
        }
    }

    private void onLongPress() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = LayoutInflater.from(activity);
        FakeR fakeR = new FakeR(activity);
        // Layout and view ids are looked up through FakeR.getId by type and name strings.
        final View view = inflater.inflate(fakeR.getId("layout", "picture_actionsheet"), null);
        dialog.setView(view);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialog.show();
        TextView tvForward = (TextView) view.findViewById(fakeR.getId("id", "tv_image_forward"));
        TextView tvSave = (TextView) view.findViewById(fakeR.getId("id", "tv_image_save"));
        TextView tvCancel = (TextView) view.findViewById(fakeR.getId("id", "tv_cancel"));

        // Forward is shown only when the parameter is chatroomimage or autosaveimage.
        if (!"chatroomimage".equalsIgnoreCase(parameter) && !"autosaveimage".equalsIgnoreCase(parameter)) {
            tvForward.setVisibility(View.GONE);
        }

        tvForward.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.setResult(RESULT_CODE_FORWARD);
                activity.finish();
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        tvSave.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveImageToPhotoAlbum();
            }
        });

        tvCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    // 保存图片
    private void saveImageToPhotoAlbum() {
        // Saves under external storage when it is mounted, otherwise under the app's files
        // directory.
        String parentDir = getParentPath(activity);
        String dir = parentDir + "/" + FIRST_DIRECTORY + "/" + SECOND_DIRECTORY;
        File fileDir = new File(dir);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        // The file is named after the current time in milliseconds and written as JPEG at quality
        // 80. An IOException shows a failure toast and returns early; on success the absolute path
        // is shown at the top of the screen.
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(dir, fileName);
        try {
            file.createNewFile();
            OutputStream outputStream = new FileOutputStream(file);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
            return;
        }

        Toast toast = Toast.makeText(activity, file.getAbsolutePath(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    // 当两个手指放在屏幕上时，两个手指就构成了两个点p1,p2。两个手指的距离就是p1p2的直线距离。现在，让两个手指一张一合，当手指张开时，p1p2的直线距离就会伴随着改变。
    private void onPointerDown(MotionEvent event) {
        // Zoom starts only when exactly two pointers are down; the distance between them becomes
        // the baseline for onTouchMove.
        if (event.getPointerCount() == 2) {
            mode = MODE.ZOOM;
            lengthBeforeZoom = getDistance(event);
        }
    }

    // TODO 需要考虑滑到一些边界值的临界值的情况，还有滑到其他方向的依然要能动的情况。现在的算滑动是按照一个方向的位移算出来的并没有结合实际所以需要结合两个方向的位移来计算?
    private void onTouchMove(MotionEvent event) {
        if (mode == MODE.DRAG) {
            // The candidate frame uses the raw position saved at the previous event and keeps the
            // view's current size.
            int left = currentX - startX;
            int right = (currentX - startX) + getWidth();
            int top = currentY - startY;
            int bottom = (currentY - startY) + getHeight();

            if (isHorizontalControl) {
                // 如果图片往右滑动到左边距大于等于0
                if (horizontalDistance + left >= 0) {
                    left = -horizontalDistance;
                    right = getWidth() - horizontalDistance;
                }
                // 如果图片往左滑动到右边距小于screenwidth
                if (right - horizontalDistance <= screenWidth) {
                    left = screenWidth - getWidth() + horizontalDistance;
                    right = screenWidth + horizontalDistance;
                }
            } else {
                left = getLeft();
                right = getRight();
            }

            if (isVerticalControl) {
                // 判断是否到上下边界了
                if (verticalDistance + top >= 0) {
                    top = -verticalDistance;
                    bottom = getHeight() - verticalDistance;
                }
                // 若此时图片底部滑动到屏幕底边以内
                if (bottom - verticalDistance <= screenHeight) {
                    top = screenHeight - getHeight() + verticalDistance;
                    bottom = screenHeight + verticalDistance;
                }
            } else {
                top = getTop();
                bottom = getBottom();
            }

            // The view moves only when at least one axis overflows the screen.
            if (isHorizontalControl || isVerticalControl) {
                setPosition(left, top, right, bottom);
            }

            currentX = (int) event.getRawX();
            currentY = (int) event.getRawY();
        } else if (mode == MODE.ZOOM) {
            lengthAfterZoom = getDistance(event);
            float gapLength = lengthAfterZoom - lengthBeforeZoom;
            // Each step is the ratio to the previous distance, applied only when the change
            // exceeds 5 px, and the baseline then moves forward. Example: 200 → 300 px gives scale
            // 1.5.
            float scale = lengthAfterZoom / lengthBeforeZoom;
            if (Math.abs(gapLength) > 5) {
                setScale(scale);
                lengthBeforeZoom = lengthAfterZoom;
            }
        }
    }

    // 返回两个手指之间的距离
    private float getDistance(MotionEvent event) {
        // Uses pointer indices 0 and 1 only.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // 设置图片相对父布局的距离
    private void setPosition(int left, int top, int right, int bottom) {
        layout(left, top, right, bottom);
    }

    // 设置图片缩放的距离
    private void setScale(float scale) {
        // Each side moves width·|1−scale|/4, so the size changes by half of |1−scale|. Example:
        // width 1080 and scale 1.5 give disX 135, so the width grows by 270.
        int disX = (int) (getWidth() * Math.abs(1 - scale)) / 4;// 横向伸缩距离
        int disY = (int) (getHeight() * Math.abs(1 - scale)) / 4;// 纵向伸缩距离

        if (scale > 1 && getWidth() <= maxWidth) {
            if (verticalDistance != 0) { // 高小于 屏幕的高
                // The margin grows by half of |1−scale| plus 1 px, tracking the fitted bitmap as
                // it scales inside the view.
                verticalDistance = (int) ((1 + 0.5 * Math.abs(1 - scale)) * verticalDistance) + 1;
            } else {// 宽小于 屏幕的宽
                horizontalDistance = (int) ((1 + 0.5 * Math.abs(1 - scale)) * horizontalDistance) + 1;
            }
            currentLeft = getLeft() - disX;
            currentTop = getTop() - disY;
            currentRight = getRight() + disX;
            currentBottom = getBottom() + disY;


            setFrame(currentLeft, currentTop, currentRight, currentBottom);
            // 若上下存在多余空间时：
            if (currentTop + verticalDistance < 0 && currentBottom - verticalDistance > screenHeight) {
                isVerticalControl = true;
            } else {
                isVerticalControl = false;
            }

            if (currentLeft + horizontalDistance < 0 && currentRight - horizontalDistance > screenWidth) {
                isHorizontalControl = true;
            } else {
                isHorizontalControl = false;
            }

        } else if (scale < 1 && getWidth() >= minWidth) {
            if (verticalDistance != 0) {// 高小于屏幕的高
                verticalDistance = (int) ((1 - 0.5 * Math.abs(1 - scale)) * verticalDistance);
            } else {// 宽小于屏幕的宽
                horizontalDistance = (int) ((1 - 0.5 * Math.abs(1 - scale)) * horizontalDistance);
            }
            currentLeft = getLeft() + disX;
            currentTop = getTop() + disY;
            currentRight = getRight() - disX;
            currentBottom = getBottom() - disY;

            // If the shrunken content now fits on this axis, dragging on that axis stops and the
            // frame is centred there using the shrunken size.
            if (currentBottom - currentTop - verticalDistance * 2 <= screenHeight) {
                isVerticalControl = false;
                currentTop = (screenHeight - (currentBottom - currentTop)) / 2;
                currentBottom = currentTop + getHeight() - 2 * disY;
            }
            if (currentRight - currentLeft - horizontalDistance * 2 <= screenWidth) {
                isHorizontalControl = false;
                currentLeft = (screenWidth - (currentRight - currentLeft)) / 2;
                currentRight = currentLeft + getWidth() - 2 * disX;
            }

            // 判断上方多余空间是否大于上父布局的空间
            if (isVerticalControl && currentTop + verticalDistance > 0) {
                currentTop = -verticalDistance;
                currentBottom = getHeight() - 2 * disY - verticalDistance;
            }
            // 底空间足够时
            if (isVerticalControl && currentBottom - verticalDistance < screenHeight) {
                currentBottom = screenHeight + verticalDistance;
                currentTop = screenHeight - getHeight() + 2 * disY + verticalDistance;
            }

            if (isHorizontalControl && currentLeft + horizontalDistance > 0) {
                currentLeft = -horizontalDistance;
                currentRight = getWidth() - 2 * disX - horizontalDistance;
            }

            if (isHorizontalControl && currentRight - horizontalDistance < screenWidth) {
                currentRight = screenWidth + horizontalDistance;
                currentLeft = screenWidth - getWidth() + 2 * disX + horizontalDistance;
            }

            // 若左右上下不存在多余空间时：
            if (!isVerticalControl && !isHorizontalControl) {
                setFrame(currentLeft, currentTop, currentRight, currentBottom);
                // 当释放时自动回弹到原图大小
                isScaleAnimation = true;
            } else {
                setFrame(currentLeft, currentTop, currentRight, currentBottom);
            }
        }
    }

    // 图片回弹的动画
    private void doScaleAnimation() {
        // Captures the current size and frame; the task grows outward from there.
        ScaleAnimationTask scaleAnimationTask = new ScaleAnimationTask(screenWidth, screenHeight, getWidth(), getHeight());
        scaleAnimationTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
        scaleAnimationTask.execute();
        isScaleAnimation = false;
    }

    /**
     * Posted 150 ms after a short tap and removed by the next DOWN.
     */
    private class ClickRunnable implements Runnable {

        @Override
        public void run() {
            onTouchUp();
        }

    }

    private class LongPressRunnable implements Runnable {

        @Override
        public void run() {
            onLongPress();
        }

    }

    /**
     * Grows the frame step by step toward the recorded start frame off the UI thread, sending each
     * frame to the UI thread with runOnUiThread.
     */
    private class ScaleAnimationTask extends AsyncTask<Void, Integer, Void> {

        /**
         * These copies hide the outer screen fields and hold the values passed to the constructor.
         */
        private int screenWidth;
        private int screenHeight;

        private int currentWidth;
        private int currentHeight;

        private int left;
        private int top;
        private int right;
        private int bottom;


        // 每次按步长向四周扩大，垂直方向的步长按宽高比例计算
        private float step = 5;

        private float scale;
        private float stepHorizontal;
        private float stepVertical;

        public ScaleAnimationTask(int screenWidth, int screenHeight, int currentWidth, int currentHeight) {
            super();
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.currentWidth = currentWidth;
            this.currentHeight = currentHeight;

            // The vertical step follows the aspect ratio: a 540x270 view gets steps of 5 and 2.5
            // px.
            scale = currentHeight * 1.0f / currentWidth;
            stepHorizontal = step;
            stepVertical = step * scale;
        }

        public void setLTRB(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every pass adds 2·step to the tracked size even after the edges hit the start-frame
            // clamp, so the loop ends once the width passes the screen width or the height passes
            // the screen height. Example: width 540 on a 1080 screen takes 55 passes of 5 ms.
            while (currentWidth <= screenWidth && currentHeight <= screenHeight) {
                left = (int) (left - stepHorizontal);
                top = (int) (top - stepVertical);
                right = (int) (right + stepHorizontal);
                bottom = (int) (bottom + stepVertical);
                currentWidth = (int) (currentWidth + 2 * stepHorizontal);
                currentHeight = (int) (currentHeight + 2 * stepVertical);

                left = Math.max(left, startLeft);
                top = Math.max(top, startTop);
                right = Math.min(right, startRight);
                bottom = Math.min(bottom, startBottom);

                onProgressUpdate(left, top, right, bottom);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Resets the outer view's margins to their fitted values before the final snap to the
            // start frame, on the UI thread that the touch handlers write them from.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    horizontalDistance = (screenWidth - originalWidth) / 2;
                    verticalDistance = (screenHeight - originalHeight) / 2;
                }
            });
            // The last update snaps the view exactly to the recorded start frame.
            onProgressUpdate(startLeft, startTop, startRight, startBottom);

            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFrame(values[0], values[1], values[2], values[3]);
                }
            });
        }
    }

    private String getParentPath(Context context) {
        // Returns the external storage root when the storage state is mounted, otherwise the app's
        // internal files directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            return context.getFilesDir().getAbsolutePath();
        }
    }
}
