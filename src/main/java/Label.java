public final class Label {

	String text;
	int x, y, width, height;
	int spacing = 20;
	boolean fixedSize;

	public Label() {
	}

	public Label(String text, int frames, int color) {
		this.text = text;
		// A toast: x holds the colour and height the frames it stays.
		this.height = frames;
		this.x = color;
	}

	public Label(String text, int color, int posX, int posY) {
		this.text = text;
		// A floating message: x holds the colour, y the x position and width the y position.
		this.x = color;
		this.y = posX;
		this.width = posY;
		// Only this constructor marks the label as fixed size.
		this.fixedSize = true;
	}
}
