package com.prirolix.tunestar.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.prirolix.tunestar.R;
import com.prirolix.tunestar.icons.IconsCache;

/**
 * A row's cover that is also its check box: a tap checks or unchecks it (once a listener is set)
 * and a checked cover is drawn with a frame.
 */
public class AlbumCheckBox extends ImageView implements View.OnClickListener {

	public interface OnAlbumCheckBoxListener {
		void onAlbumCheckBoxChanged(View v, boolean isChecked);
	}

	/** Covers shown until the real one has loaded, by the rows' cover index (0 to 18). */
	private static final int[] DEFAULT_COVERS = { R.drawable.default_cover_1, R.drawable.default_cover_2,
			R.drawable.default_cover_3, R.drawable.default_cover_4, R.drawable.default_cover_5,
			R.drawable.default_cover_6, R.drawable.default_cover_7, R.drawable.default_cover_8,
			R.drawable.default_cover_9, R.drawable.default_cover_10, R.drawable.default_cover_11,
			R.drawable.default_cover_12, R.drawable.default_cover_13, R.drawable.default_cover_14,
			R.drawable.default_cover_15, R.drawable.default_cover_16, R.drawable.default_cover_17,
			R.drawable.default_cover_18, R.drawable.default_cover_19 };

	private boolean checked;
	private OnAlbumCheckBoxListener listener;
	private final Paint frame = new Paint();

	public AlbumCheckBox(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		frame.setColor(Color.rgb(0x4c, 0xd9, 0x64));
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(6);
	}

	public void setOnAlbumCheckBoxListener(OnAlbumCheckBoxListener listener) {
		this.listener = listener;
		setOnClickListener(this);
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public void setIcon(Bitmap icon) {
		setImageBitmap(icon);
	}

	/**
	 * Shows the cover of url if it is cached, else the default cover while IconsCache loads it
	 * for this view.
	 */
	public void setCover(String url, int coverIndex) {
		Bitmap icon = null;
		if (url != null && url.length() > 0) {
			icon = IconsCache.getBitmap(getContext(), url, IconsCache.IMG_SIZE_85_64, this,
					IconsCache.getKey(url, IconsCache.IMG_SIZE_85_64));
			if (icon == null)
				IconsCache.put(url, IconsCache.IMG_SIZE_85_64, this);
		}
		if (icon != null)
			setIcon(icon);
		else
			setImageResource(DEFAULT_COVERS[coverIndex]);
	}

	public void onClick(View v) {
		setChecked(!checked);
		listener.onAlbumCheckBoxChanged(this, checked);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (checked)
			canvas.drawRect(3, 3, getWidth() - 3, getHeight() - 3, frame);
	}
}
