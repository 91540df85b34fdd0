package com.lorriro.adapter;

import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The image handling bound to one ImageView: each view has one Imagedeal.
 */
public class Imagedeal {
	private static final Map<ImageView, Imagedeal> deals = new WeakHashMap<ImageView, Imagedeal>();

	public final ImageView imageView;

	private Imagedeal(ImageView imageView) {
		this.imageView = imageView;
	}

	public static synchronized Imagedeal getdeal(ImageView imageView) {
		Imagedeal deal = deals.get(imageView);
		if (deal == null) {
			deal = new Imagedeal(imageView);
			deals.put(imageView, deal);
		}
		return deal;
	}
}
