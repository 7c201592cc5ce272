public final class Label {

	String text;
	int x, y, width, height;
	int spacing = 20;
	boolean fixedSize;

	public Label() {
	}

	public Label(String text, int width, int pY) {
		this.text = text;
		// This form fixes x at 30 and leaves width, height and fixedSize unset.
		this.x = 30;
		this.y = pY;
	}

	public Label(String text, int pY, int lineWidth, int lineHeight) {
		this.text = text;
		this.y = pY;
		this.width = lineWidth;
		this.height = lineHeight;
		// Only this constructor marks the label as fixed size.
		this.fixedSize = true;
	}
}
