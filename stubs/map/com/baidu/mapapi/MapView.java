/* Stand-in for the Baidu map SDK (not served by any registry): draws no map tiles, only a plain
 * background and its overlays around the centre point; a drag moves the centre and a tap goes to
 * the overlays. */
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 12;
	private MapController controller = new MapController(this);
	private Projection projection = new Projection(this);
	private List<Overlay> overlays = new ArrayList<Overlay>();
	private float lastX, lastY, downX, downY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public Projection getProjection() {
		return projection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE9E5DC);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			GeoPoint moved = projection.fromPixels(getWidth() / 2 - (int) (event.getX() - lastX),
					getHeight() / 2 - (int) (event.getY() - lastY));
			lastX = event.getX();
			lastY = event.getY();
			controller.setCenter(moved);
			break;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
				GeoPoint tapped = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(tapped, this))
						break;
				}
			}
			break;
		}
		return true;
	}
}
