package com.dalvizo.models.api;

import android.content.Context;

/**
 * A promotion shown as a category: buying need items of it gives gift more.
 */
public class Promo extends Category {
	private int need;
	private int gift;

	public Promo(Context context) {
		super(context);
	}

	public int getNeed() {
		return need;
	}

	public void setNeed(int need) {
		this.need = need;
	}

	public int getGift() {
		return gift;
	}

	public void setGift(int gift) {
		this.gift = gift;
	}
}
