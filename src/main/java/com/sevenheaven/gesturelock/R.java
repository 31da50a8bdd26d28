package com.sevenheaven.gesturelock;

public final class R {
	private R() {
	}

	public final static class attr {
		public static final int line_error_color = 0x7f0301d0;

		public static final int line_normal_color = 0x7f0301d1;

		public static final int line_width = 0x7f0301d2;

		private attr() {
		}

	}

	public final static class string {
		public static final int app_name = 0x7f0f001e;

		private string() {
		}

	}

	public final static class styleable {
		public static final int[] GestureLock = { 0x7f0301d0, 0x7f0301d1,
				0x7f0301d2 };

		public static final int GestureLock_line_error_color = 0;

		public static final int GestureLock_line_normal_color = 1;

		public static final int GestureLock_line_width = 2;

		private styleable() {
		}

	}

}
