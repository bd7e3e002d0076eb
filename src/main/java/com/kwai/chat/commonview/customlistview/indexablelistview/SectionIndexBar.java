/*
 * Draws a vertical strip of section labels along the right edge of a list view and turns touches
 * on it into list jumps. The owning view must call onSizeChanged before any drawing or touch test,
 * since indexRect is built there. drawIndexBar splits the strip, less its padding, into equal
 * slots, and sectionForY maps a y coordinate back to a slot with the same arithmetic. Touch
 * handling sets currentSection and touchedSection and selects the section's first position. While
 * a touch lasts, a large preview of the touched label is drawn in the middle of the view.
 */
package com.kwai.chat.commonview.customlistview.indexablelistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.kwai.chat.commonview.CommonViewResources;

/**
 * A Index Bar
 * 
 */
public class SectionIndexBar {
	/* State */
	private int enabledFlag = 1;
	/**
	 * Section highlighted in the strip, where -1 means none. Drawing reads it only when
	 * trackScroll is set.
	 */
	private int currentSection = -1;
	/**
	 * Section shown in the centre preview. It is reset to -1 on release or cancel, so no preview
	 * is drawn.
	 */
	private int touchedSection = -1;
	private boolean touching = false;
	private ListView listView = null;
	private SectionIndexer indexer = null;
	private String[] sections = null;
	private RectF indexRect;
	private boolean trackScroll = false;
	private boolean boldText = false;
	private int viewWidth;
	private int viewHeight;
	private float density;
	private float scaledDensity;
	private float barWidth;
	private float barPadding;
	private int highlightColor;
	private int fontColor;

	Context context;

	public SectionIndexBar(Context context, ListView listView,
			SectionIndexer indexer) {
		if (indexer == null) {
			throw new IllegalArgumentException("argument indexer can not null");
		}
		this.context = context;
		density = this.context.getResources().getDisplayMetrics().density;
		scaledDensity = this.context.getResources().getDisplayMetrics().scaledDensity;
		this.listView = listView;
		setIndexer(indexer);

		// Sizes are given in dp and scaled to pixels: for example, 22 dp becomes 44 px at density
		// 2.
		barWidth = 22 * density;
		barPadding = 5 * density;
		highlightColor = this.context.getResources().getColor(
				CommonViewResources.Color2.index_bar_current_font_color);
		fontColor = this.context.getResources().getColor(
				CommonViewResources.Color2.index_bar_font_color);
	}

	/**
	 * Update position of index bar
	 * 
	 * @param position
	 */
	public void updateSection(int position) {
		// When trackScroll is off, the scroll position is ignored, and drawIndexBar draws no
		// highlight either.
		if (trackScroll) {
			currentSection = indexer.getSectionForPosition(position);
			listView.invalidate();
		}
	}

	/**
	 * Rendering index bar
	 */
	public void drawIndexBar(Canvas canvas) {
		if (enabledFlag == 0 || sections == null || sections.length <= 0)
			return;

		Paint indexbarPaint = new Paint();
		indexbarPaint.setColor(Color.rgb(128, 128, 128));
		indexbarPaint.setAntiAlias(true);
		if (boldText)
			indexbarPaint.setTypeface(Typeface.DEFAULT_BOLD);
		indexbarPaint.setTextSize(10 * density);
		// Each label gets an equal slot of the strip less top and bottom padding. paddingTop
		// centres the text's ascent-to-descent height in its slot, and subtracting the negative
		// ascent turns the slot top into a baseline.
		float sectionHeight = (indexRect.height() - 2 * barPadding)
				/ sections.length;
		float paddingTop = (sectionHeight - (indexbarPaint.descent() - indexbarPaint
				.ascent())) / 2;
		for (int i = 0; i < sections.length; i++) {
			if(trackScroll && i == currentSection) {
				indexbarPaint.setColor(highlightColor);
			} else {
				indexbarPaint.setColor(fontColor);
			}
			float paddingLeft = (barWidth - indexbarPaint
					.measureText(sections[i])) / 2;
			canvas.drawText(sections[i], paddingLeft + indexRect.left,
					indexRect.top + barPadding + (sectionHeight * i)
							+ paddingTop - indexbarPaint.ascent(), indexbarPaint);
		}
		if (touching && touchedSection >= 0) {
			// preview of the touched section in the middle of the view
		
			Paint bPaint = new Paint();
			bPaint.setColor(Color.BLACK);
			bPaint.setAlpha(26);
			bPaint.setAntiAlias(true);
			canvas.drawRoundRect(indexRect, 12 * density, 12 * density, bPaint);
			
			
			Paint kPaint = new Paint();
			kPaint.setColor(Color.BLACK);
			kPaint.setAlpha(128);
			kPaint.setAntiAlias(true);
			kPaint.setShadowLayer(5, 0, 0,
					Color.argb(64, 0, 0, 0));
			// The preview is a 40 dp circle centred in the whole view, not in the strip.
			canvas.drawCircle(viewWidth / 2, viewHeight / 2, 40 * density,
					kPaint);

			Paint cPaint = new Paint();
			cPaint.setColor(Color.WHITE);
			cPaint.setAntiAlias(true);
			cPaint.setTextSize(40 * density);

			float paddingLeft = viewWidth / 2 - cPaint
					.measureText(sections[touchedSection]) / 2;
			paddingTop = (cPaint.descent() - cPaint.ascent()) / 2;

			canvas.drawText(sections[touchedSection], paddingLeft + 1,
					viewHeight / 2 + paddingTop - 10 * density, cPaint);
		}
	}

	/**
	 * Touch events handle
	 * 
	 * @param event
	 * @return Is consumed by the index bar
	 */
	public boolean handleTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (enabledFlag == 0)
				return false;
			if (isTouchInside(event.getX(), event.getY())) {
				touching = true;
				currentSection = sectionForY(event.getY());
				touchedSection = currentSection;

				// Jumps the list to the first position of the touched section.
				listView.setSelection(indexer
						.getPositionForSection(currentSection));

				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (touching) {
				if (isTouchInside(event.getX(), event.getY())) {
					currentSection = sectionForY(event.getY());
					touchedSection = currentSection;

					listView.setSelection(indexer
							.getPositionForSection(currentSection));
				}
				// Once a touch has begun inside the strip, moves are consumed even outside it, and
				// the last section reached stays selected.
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			touchedSection = -1;
			break;
		default:
			break;
		}
		// Up and cancel also fall through to here, so they are never reported as consumed.
		return false;
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		viewWidth = w;
		viewHeight = h;

		// get indexBar's position
		indexRect = new RectF(viewWidth - barWidth, barPadding, viewWidth,
				viewHeight - barPadding);
	}

	/**
	 * Set indexer
	 * 
	 * @param indexer
	 */
	private void setIndexer(SectionIndexer indexer) {
		if (indexer != null) {
			this.indexer = indexer;
			this.sections = (String[]) this.indexer.getSections();
		}
	}

	public boolean isEnabled() {
		return enabledFlag == 1 ? true : false;
	}

	public boolean isTouching() {
		return touching;
	}

	public boolean isTouchInside(float x, float y) {
		// Only the left edge and the vertical span are tested, so any x at or to the right of the
		// strip's left side counts.
		if (x >= indexRect.left && y >= indexRect.top
				&& y <= indexRect.top + indexRect.height()) {
			return true;
		}
		return false;
	}

	/**
	 * Determine in the small letter line
	 * 
	 * @param y
	 * @return index small letter
	 */
	private int sectionForY(float y) {
		if (sections == null || sections.length == 0)
			return 0;
		// Touches in the padding map to the first or last section. For example, a 490 px strip
		// with 5 px padding and 24 sections gives 20 px slots, so y = 47 gives (47 - 5 - 5) / 20 =
		// 1.85, which truncates to section 1.
		if (y < indexRect.top + barPadding)
			return 0;
		if (y >= indexRect.top + indexRect.height() - barPadding)
			return sections.length - 1;

		float sectionHeight = (indexRect.height() - 2 * barPadding)
				/ sections.length;
		return (int) ((y - indexRect.top - barPadding) / sectionHeight);
	}
}
