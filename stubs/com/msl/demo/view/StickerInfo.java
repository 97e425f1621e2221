// Replacement for the sticker library's placement record (no registry serves it): where and how
// large a StickerView is.
package com.msl.demo.view;

public class StickerInfo {
	private float posX, posY, rotation;
	private int width, height, order;
	private String type;

	public float getPosX() {
		return posX;
	}

	public void setPosX(float posX) {
		this.posX = posX;
	}

	public float getPosY() {
		return posY;
	}

	public void setPosY(float posY) {
		this.posY = posY;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setType(String type) {
		this.type = type;
	}
}
