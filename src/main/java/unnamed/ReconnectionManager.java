/*
 * Drives a reconnect cycle over two servers and, as a separate use of the same class, computes MD5
 * digests. startReconnection starts a thread that runs run and then beginReconnection, and
 * reconnectAfter connects. reconnectAfter waits one second, selects a server, saves the
 * connection's current listener and installs this object, so connection callbacks reach
 * handleStatus or onStatusUpdate. Those callbacks restore the saved listener, close the connection
 * and try the other server; once both are tried, handleStatus starts another round after five
 * seconds. For digests, update packs bytes into words, transform folds each 16-word block into the
 * hash words, and finish pads, writes and reinitialises.
 */
package unnamed;

/**
 * Reconnects to the server, switching between servers 1 and 2. The same
 * object also computes MD5 digests; the digest state shares fields with the
 * reconnection state (delayMs, attemptCount and bufferOffset).
 */
public final class ReconnectionManager implements Runnable, ReconnectionListener {
	private MidletContext connection;
	private ReconnectionListener listener;
	/**
	 * In reconnection use, counts rounds over both servers starting at 1; in digest use, the next
	 * free slot in words, 0 to 15.
	 */
	private int attemptCount;
	/**
	 * Set by handleStatus when a callback arrives on server 1 or 2; cleared by beginReconnection
	 * and prepareReconnect.
	 */
	private boolean statusOneReceived, statusTwoReceived;
	/**
	 * Same role for onStatusUpdate, kept apart from the pair above; cleared only by
	 * beginReconnection.
	 */
	private boolean gotStatusOne, gotStatusTwo;
	/**
	 * stopped makes reconnectAfter and beginReconnection return after their waits;
	 * reconnectPending lets handleStatus act only after run has begun a cycle.
	 */
	private boolean stopped, reconnectPending;
	/**
	 * In reconnection use, the milliseconds beginReconnection waits first; in digest use, the
	 * second hash word.
	 */
	private int delayMs;
	/**
	 * In reconnection use, the server to connect to, with -1 meaning the connection's default; in
	 * digest use, the fill position in buffer.
	 */
	private int bufferOffset;
	private int hashA, hashC, hashD;
	/**
	 * Bytes fed since initState; finish turns it into the bit length.
	 */
	private long byteCount;
	private int[] words;
	private byte[] buffer;

	/**
	 * The connected argument is not read; this and onStateRefresh both lead to handleStatus.
	 */
	public void onStateChanged(boolean connected) {
		handleStatus();
	}

	public void onStateRefresh() {
		handleStatus();
	}

	/**
	 * stopped is cleared before the thread starts so run sees an active manager; each call starts
	 * a new thread.
	 */
	public void startReconnection() {
		stopped = false;
		new Thread(this).start();
	}

	/**
	 * The next beginReconnection then skips its wait, though reconnectAfter still pauses one
	 * second.
	 */
	public void resetDelay() {
		delayMs = 0;
	}

	/**
	 * bufferOffset back at -1 makes the next round ask the connection for its default server
	 * again.
	 */
	public void reset() {
		stopped = true;
		reconnectPending = false;
		delayMs = 0;
		attemptCount = 1;
		bufferOffset = -1;
	}

	/**
	 * Reconnection constructor: words and buffer stay null, so the digest methods need the other
	 * constructor.
	 */
	public ReconnectionManager(MidletContext serverConnection) {
		attemptCount = 1;
		bufferOffset = -1;
		connection = serverConnection;
	}

	/**
	 * Digest constructor: connection stays null, so the reconnection methods need the other
	 * constructor.
	 */
	public ReconnectionManager() {
		words = new int[16];
		buffer = new byte[4];
		initState();
	}

	private static int selectByThird(int a, int b,
			int c) {
		// MD5 second-round function: bits of a where c is set, bits of b where c is clear.
		return a & c | b & (c ^ 0xFFFFFFFF);
	}

	private static int choose(int a, int b, int c) {
		// MD5 first-round function: bits of b where a is set, bits of c where a is clear.
		return a & b | (a ^ 0xFFFFFFFF) & c;
	}

	private static int rotateLeft(int value, int bits) {
		return value << bits | value >>> 32 - bits;
	}

	private static void writeIntLE(int value, byte[] out,
			int offset) {
		// Lowest byte first; each cast keeps only the low eight bits of the shifted value.
		out[offset] = (byte) value;
		out[(offset + 1)] = (byte) (value >>> 8);
		out[(offset + 2)] = (byte) (value >>> 16);
		out[(offset + 3)] = (byte) (value >> 24);
	}

	private void addWord(byte[] bytes, int offset) {
		// Packs four bytes little-endian into the next slot; the sixteenth word completes a block,
		// and transform then resets the slot index to 0.
		words[(this.attemptCount++)] = ((bytes[offset] & 0xFF)
				| (bytes[(offset + 1)] & 0xFF) << 8
				| (bytes[(offset + 2)] & 0xFF) << 16
				| (bytes[(offset + 3)] & 0xFF) << 24);
		if (this.attemptCount == 16)
			transform();
	}

	private void addByte(byte b) {
		// Once four bytes are held they go on as one word; byteCount is counted here for every
		// byte taken this way.
		buffer[(this.bufferOffset++)] = b;
		if (this.bufferOffset == buffer.length) {
			addWord(buffer, 0);
			this.bufferOffset = 0;
		}
		byteCount += 1L;
	}

	public final void update(byte[] input) {
		int i = input.length;
		int j = 0;
		// Tops up a partly filled buffer first. Example: with one byte buffered and ten bytes of
		// input, three bytes finish that word, one word is taken directly from input, and three
		// bytes stay in buffer.
		for (; (this.bufferOffset != 0) && (i > 0); i--) {
			addByte(input[j]);
			j++;
		}

		// Strictly greater, so a last run of exactly four bytes goes through addByte, which
		// flushes it as a word anyway.
		while (i > buffer.length) {
			addWord(input, j);
			j += buffer.length;
			i -= buffer.length;
			// addWord counts nothing, so words taken straight from input are counted here.
			byteCount += buffer.length;
		}

		for (; i > 0; i--) {
			addByte(input[j]);
			j++;
		}
	}

	// Always writes the 16-byte digest at the start of the array.
	public final int finish(byte[] out, int offset) {
		// The bit length is taken before padding so the pad bytes are not counted.
		long l = byteCount << 3;

		// 0x80 marks the end of the message; zeros follow up to the next word boundary.
		addByte((byte) -128);

		while (this.bufferOffset != 0) {
			addByte((byte) 0);
		}

		// Words 14 and 15 must hold the length, so with 15 words filled this block is compressed
		// first. Example: a 56-byte message fills 14 words, the pad word makes 15, and two blocks
		// are processed.
		if (this.attemptCount > 14) {
			transform();
		}
		words[14] = ((int) l);
		words[15] = ((int) (l >>> 32));
		transform();

		// Hash words go out in the order A, B, C, D, with B held in delayMs.
		writeIntLE(this.hashA, out, 0);
		writeIntLE(this.delayMs, out, 4);
		writeIntLE(this.hashC, out, 8);
		writeIntLE(this.hashD, out, 12);

		initState();
		return 16;
	}

	// MD5 compression of one 16-word block.
	private void transform() {
		// Four rounds of sixteen steps; each step adds a round function, one message word and a
		// constant, rotates, then adds the preceding state word.
		int i = this.hashA;
		int j = this.delayMs;
		int k = this.hashC;
		int m = this.hashD;

		int n = rotateLeft(
				i + choose(j, k, m) + this.words[0] + -680876936, 7)
				+ j;
		int i1 = rotateLeft(m + choose(n, j, k) + this.words[1]
				+ -389564586, 12) + n;
		int j1 = rotateLeft(k + choose(i1, n, j) + this.words[2]
				+ 606105819, 17) + i1;
		int k1 = rotateLeft(j + choose(j1, i1, n) + this.words[3]
				+ -1044525330, 22) + j1;
		int m1 = rotateLeft(
				n + choose(k1, j1, i1) + this.words[4] + -176418897, 7)
				+ k1;
		int n1 = rotateLeft(
				i1 + choose(m1, k1, j1) + this.words[5] + 1200080426, 12)
				+ m1;
		int i2 = rotateLeft(j1 + choose(n1, m1, k1) + this.words[6]
				+ -1473231341, 17) + n1;
		int j2 = rotateLeft(k1 + choose(i2, n1, m1) + this.words[7]
				+ -45705983, 22) + i2;
		int k2 = rotateLeft(
				m1 + choose(j2, i2, n1) + this.words[8] + 1770035416, 7)
				+ j2;
		int m2 = rotateLeft(n1 + choose(k2, j2, i2) + this.words[9]
				+ -1958414417, 12) + k2;
		int n2 = rotateLeft(i2 + choose(m2, k2, j2) + this.words[10]
				+ -42063, 17) + m2;
		int i3 = rotateLeft(j2 + choose(n2, m2, k2) + this.words[11]
				+ -1990404162, 22) + n2;
		int j3 = rotateLeft(k2 + choose(i3, n2, m2) + this.words[12]
				+ 1804603682, 7) + i3;
		int k3 = rotateLeft(m2 + choose(j3, i3, n2) + this.words[13]
				+ -40341101, 12) + j3;
		int m3 = rotateLeft(n2 + choose(k3, j3, i3) + this.words[14]
				+ -1502002290, 17) + k3;
		int n3 = rotateLeft(i3 + choose(m3, k3, j3) + this.words[15]
				+ 1236535329, 22) + m3;
		int i4 = rotateLeft(j3 + selectByThird(n3, m3, k3) + this.words[1]
				+ -165796510, 5) + n3;
		int j4 = rotateLeft(k3 + selectByThird(i4, n3, m3) + this.words[6]
				+ -1069501632, 9) + i4;
		int k4 = rotateLeft(m3 + selectByThird(j4, i4, n3) + this.words[11]
				+ 643717713, 14) + j4;
		int m4 = rotateLeft(n3 + selectByThird(k4, j4, i4) + this.words[0]
				+ -373897302, 20) + k4;
		int n4 = rotateLeft(i4 + selectByThird(m4, k4, j4) + this.words[5]
				+ -701558691, 5) + m4;
		int i5 = rotateLeft(j4 + selectByThird(n4, m4, k4) + this.words[10]
				+ 38016083, 9) + n4;
		int j5 = rotateLeft(k4 + selectByThird(i5, n4, m4) + this.words[15]
				+ -660478335, 14) + i5;
		int k5 = rotateLeft(m4 + selectByThird(j5, i5, n4) + this.words[4]
				+ -405537848, 20) + j5;
		int m5 = rotateLeft(n4 + selectByThird(k5, j5, i5) + this.words[9]
				+ 568446438, 5) + k5;
		int n5 = rotateLeft(i5 + selectByThird(m5, k5, j5) + this.words[14]
				+ -1019803690, 9) + m5;
		int i6 = rotateLeft(j5 + selectByThird(n5, m5, k5) + this.words[3]
				+ -187363961, 14) + n5;
		int j6 = rotateLeft(k5 + selectByThird(i6, n5, m5) + this.words[8]
				+ 1163531501, 20) + i6;
		int k6 = rotateLeft(m5 + selectByThird(j6, i6, n5) + this.words[13]
				+ -1444681467, 5) + j6;
		int m6 = rotateLeft(n5 + selectByThird(k6, j6, i6) + this.words[2]
				+ -51403784, 9) + k6;
		int n6 = rotateLeft(i6 + selectByThird(m6, k6, j6) + this.words[7]
				+ 1735328473, 14) + m6;
		int i7 = rotateLeft(j6 + selectByThird(n6, m6, k6) + this.words[12]
				+ -1926607734, 20) + n6;
		int j7 = rotateLeft(
				k6 + (i7 ^ n6 ^ m6) + this.words[5] + -378558, 4) + i7;
		int k7 = rotateLeft(
				m6 + (j7 ^ i7 ^ n6) + this.words[8] + -2022574463, 11)
				+ j7;
		int m7 = rotateLeft(n6 + (k7 ^ j7 ^ i7) + this.words[11]
				+ 1839030562, 16) + k7;
		int n7 = rotateLeft(i7 + (m7 ^ k7 ^ j7) + this.words[14]
				+ -35309556, 23) + m7;
		int i8 = rotateLeft(
				j7 + (n7 ^ m7 ^ k7) + this.words[1] + -1530992060, 4) + n7;
		int j8 = rotateLeft(
				k7 + (i8 ^ n7 ^ m7) + this.words[4] + 1272893353, 11) + i8;
		int k8 = rotateLeft(m7 + (j8 ^ i8 ^ n7) + this.words[7]
				+ -155497632, 16) + j8;
		int m8 = rotateLeft(n7 + (k8 ^ j8 ^ i8) + this.words[10]
				+ -1094730640, 23) + k8;
		int n8 = rotateLeft(
				i8 + (m8 ^ k8 ^ j8) + this.words[13] + 681279174, 4) + m8;
		int i9 = rotateLeft(
				j8 + (n8 ^ m8 ^ k8) + this.words[0] + -358537222, 11) + n8;
		int j9 = rotateLeft(
				k8 + (i9 ^ n8 ^ m8) + this.words[3] + -722521979, 16) + i9;
		int k9 = rotateLeft(
				m8 + (j9 ^ i9 ^ n8) + this.words[6] + 76029189, 23) + j9;
		int m9 = rotateLeft(
				n8 + (k9 ^ j9 ^ i9) + this.words[9] + -640364487, 4) + k9;
		int n9 = rotateLeft(i9 + (m9 ^ k9 ^ j9) + this.words[12]
				+ -421815835, 11) + m9;
		int i10 = rotateLeft(j9 + (n9 ^ m9 ^ k9) + this.words[15]
				+ 530742520, 16) + n9;
		int j10 = rotateLeft(
				k9 + (i10 ^ n9 ^ m9) + this.words[2] + -995338651, 23)
				+ i10;
		int k10 = rotateLeft(
				m9 + (i10 ^ (j10 | (n9 ^ 0xFFFFFFFF))) + this.words[0]
						+ -198630844, 6) + j10;
		int m10 = rotateLeft(n9 + (j10 ^ (k10 | (i10 ^ 0xFFFFFFFF)))
				+ this.words[7] + 1126891415, 10) + k10;
		int n10 = rotateLeft(i10 + (k10 ^ (m10 | (j10 ^ 0xFFFFFFFF)))
				+ this.words[14] + -1416354905, 15) + m10;
		int i11 = rotateLeft(j10 + (m10 ^ (n10 | (k10 ^ 0xFFFFFFFF)))
				+ this.words[5] + -57434055, 21) + n10;
		int j11 = rotateLeft(k10 + (n10 ^ (i11 | (m10 ^ 0xFFFFFFFF)))
				+ this.words[12] + 1700485571, 6) + i11;
		int k11 = rotateLeft(m10 + (i11 ^ (j11 | (n10 ^ 0xFFFFFFFF)))
				+ this.words[3] + -1894986606, 10) + j11;
		int m11 = rotateLeft(n10 + (j11 ^ (k11 | (i11 ^ 0xFFFFFFFF)))
				+ this.words[10] + -1051523, 15) + k11;
		int n11 = rotateLeft(i11 + (k11 ^ (m11 | (j11 ^ 0xFFFFFFFF)))
				+ this.words[1] + -2054922799, 21) + m11;
		int i12 = rotateLeft(j11 + (m11 ^ (n11 | (k11 ^ 0xFFFFFFFF)))
				+ this.words[8] + 1873313359, 6) + n11;
		int j12 = rotateLeft(k11 + (n11 ^ (i12 | (m11 ^ 0xFFFFFFFF)))
				+ this.words[15] + -30611744, 10) + i12;
		int k12 = rotateLeft(m11 + (i12 ^ (j12 | (n11 ^ 0xFFFFFFFF)))
				+ this.words[6] + -1560198380, 15) + j12;
		int m12 = rotateLeft(n11 + (j12 ^ (k12 | (i12 ^ 0xFFFFFFFF)))
				+ this.words[13] + 1309151649, 21) + k12;
		int n12 = rotateLeft(i12 + (k12 ^ (m12 | (j12 ^ 0xFFFFFFFF)))
				+ this.words[4] + -145523070, 6) + m12;
		int i13 = rotateLeft(j12 + (m12 ^ (n12 | (k12 ^ 0xFFFFFFFF)))
				+ this.words[11] + -1120210379, 10) + n12;
		int kC = rotateLeft(k12 + (n12 ^ (i13 | (m12 ^ 0xFFFFFFFF)))
				+ this.words[2] + 718787259, 15) + i13;
		int m13 = rotateLeft(m12 + (i13 ^ (kC | (n12 ^ 0xFFFFFFFF)))
				+ this.words[9] + -343485551, 21) + kC;

		this.hashA += n12;
		this.delayMs += m13;
		this.hashC += kC;
		this.hashD += i13;

		// Zeroing the words lets finish rely on words 0 to 13 being zero in a length-only block.
		this.attemptCount = 0;
		for (int n13 = 0; n13 != this.words.length; n13++) {
			this.words[n13] = 0;
		}
	}

	/**
	 * Must run before the first update in digest use; the digest constructor and finish call it.
	 */
	public final void initState() {
		this.byteCount = 0L;

		this.bufferOffset = 0;
		for (int j = 0; j < buffer.length; j++) {
			buffer[j] = 0;
		}

		this.attemptCount = 0;
		for (int i = 0; i != this.words.length; i++) {
			this.words[i] = 0;
		}

		// The MD5 standard's initial hash words.
		this.hashA = 1732584193;
		this.delayMs = -271733879;
		this.hashC = -1732584194;
		this.hashD = 271733878;
	}

	/**
	 * Runs on the calling thread, so its one-second wait blocks whichever thread began the cycle
	 * or delivered the callback.
	 */
	private void reconnectAfter(int server) {
		if (stopped) {
			return;
		}

		try {
			// There is always a one-second pause before connecting. An interrupt is reported and
			// the connect still goes ahead unless the manager was stopped.
			Thread.sleep(1000L);
		} catch (InterruptedException localInterruptedException) {
			HttpPage.handleError(localInterruptedException,
					"ServerReconnectionManager.startConnection()");
		}
		// reset may have stopped the manager during the pause.
		if (stopped) {
			return;
		}

		this.connection.selectServer(server);
		// The earlier listener is kept so the callbacks can restore it; installing this object
		// routes connection results here.
		this.listener = this.connection.getReconnectionListener();
		this.connection.setReconnectionListener(this);
		this.connection.startConnection();
	}

	public void run() {
		try {
			if ((!stopped) && (!connection.isConnected())
					&& (!connection.isConnecting())) {
				// Until this is set, handleStatus ignores callbacks.
				reconnectPending = true;
				beginReconnection();
			}
		} catch (OutOfMemoryError localOutOfMemoryError) {
			MainController.handleOutOfMemory();
		} catch (SecurityException localSecurityException) {
			connection.handleSecurityError();
		} catch (Throwable localThrowable) {
			HttpPage.handleError(localThrowable,
					"ServerConnection.ReconnectionThread.run()");
		}
	}

	private void beginReconnection() {
		// Each round starts with neither server marked as tried.
		this.statusOneReceived = (this.statusTwoReceived = false);
		this.gotStatusOne = (this.gotStatusTwo = false);

		// Zero on the first round after reset or resetDelay; 5000 after a fully failed round or
		// prepareReconnect.
		if (this.delayMs > 0) {
			try {
				Thread.sleep(this.delayMs);
			} catch (InterruptedException localInterruptedException) {
				HttpPage.handleError(localInterruptedException,
						"ServerReconnectionManager.beginReconnection()");
			}

		}

		// Rechecked after the wait, since a connection may have come up or reset may have run
		// meanwhile.
		if ((stopped) || (connection.isConnected())
				|| (connection.isConnecting())) {
			return;
		}
		// Fetched once and kept, so later rounds start from the same server until reset sets -1
		// again.
		if (this.bufferOffset == -1) {
			this.bufferOffset = connection.getDefaultServer();
		}
		reconnectAfter(this.bufferOffset);
	}

	/**
	 * Hands the connection back to the saved listener, resumes it, restarts the round count and
	 * sets a five-second wait before the next round.
	 */
	public void prepareReconnect() {
		if (stopped) {
			return;
		}
		this.statusOneReceived = (this.statusTwoReceived = false);
		this.attemptCount = 1;
		this.connection.setReconnectionListener(this.listener);
		this.connection.resumeConnection();
		this.delayMs = 5000;
	}

	/**
	 * Alternates servers like handleStatus but with its own flags and no stopped or
	 * reconnectPending check; with both servers marked it reports to the connection instead of
	 * retrying.
	 */
	public void onStatusUpdate() {
		this.connection.setReconnectionListener(this.listener);
		this.connection.closeConnection();

		switch (this.connection.getCurrentServer()) {
		case 1:
			this.gotStatusOne = true;
			if (!this.gotStatusTwo) {
				reconnectAfter(2);
			}
			break;
		case 2:
			this.gotStatusTwo = true;
			if (!this.gotStatusOne) {
				reconnectAfter(1);
			}
			break;
		default:
			break;
		}
		if ((this.gotStatusOne) && (this.gotStatusTwo))
			this.connection.onAllServersFailed();
	}

	private void handleStatus() {
		if ((this.stopped) || (!this.reconnectPending)) {
			return;
		}

		// The saved listener is restored before the switch, so the next reconnectAfter saves and
		// installs listeners afresh.
		this.connection.setReconnectionListener(this.listener);
		this.connection.closeConnection();

		// Example: a callback on server 1 marks it and tries server 2; when server 2 also calls
		// back, both are marked and the block below runs.
		switch (this.connection.getCurrentServer()) {
		case 1:
			this.statusOneReceived = true;
			if (!this.statusTwoReceived) {
				reconnectAfter(2);
			}
			break;
		case 2:
			this.statusTwoReceived = true;
			if (!this.statusOneReceived) {
				reconnectAfter(1);
			}
			break;
		default:
			break;
		}

		// Both servers tried: retry after a delay, give up after 10 attempts.
		if ((this.statusOneReceived) && (this.statusTwoReceived)) {
			this.delayMs = 5000;
			this.attemptCount += 1;
			if (this.attemptCount <= 10) {
				MainController.getInstance();
				if (MainController.getCurrentScreen() != null) {
					MainController.getInstance();
					MainController.getCurrentScreen().refresh();
				}
				beginReconnection();
			} else {
				// Counters return to their starting values, and clearing reconnectPending makes
				// later callbacks be ignored.
				this.attemptCount = 1;
				this.delayMs = 0;
				this.reconnectPending = false;
				// Logged out under the error, so its OK shows the login screen with the user.
				AppState.logout();
				MainController.getInstance().showError((short) 7, false);
			}
		}
	}
}
