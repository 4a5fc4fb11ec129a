import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

public class GameCanvas extends FullCanvas implements Runnable {

	private static int limit = 13000;
	private int heading = 0;

	public short[][] mapGrid;
	public short[] drawList;
	public short[][] activeEffects;
	private int posX = 0;
	private long startTime;
	private byte bottomBarHeight;
	public byte[][][] animFrames2;
	public byte[][][] altFrames;
	public byte[][][] crowdFrames;
	public byte[][][] bgFrames;
	public byte[][][] dataTable;
	private short[] loadProgress;

	/**
	 * Requires drawList, activeEffects and mapGrid to exist. activeEffects must be at least as
	 * long as drawList, since the loop is bounded by drawList.length.
	 */
	private void initFrames() {
		for (int i = 0; i < drawList.length; i++) {
			activeEffects[i] = null;
			drawList[i] = -1;
		}
		altFrames = new byte[8][][];
		animFrames2 = new byte[8][][];
		altFrames[0] = new byte[4][];
		altFrames[0][0] = new byte[]{7, 8};
		altFrames[0][1] = new byte[]{24, 15};
		altFrames[0][2] = new byte[]{25, 14};
		altFrames[0][3] = new byte[]{22, 20};
		altFrames[1] = new byte[3][];
		altFrames[1][0] = new byte[]{23, 20};
		altFrames[1][1] = new byte[]{20, 23};
		altFrames[1][2] = new byte[]{23, 20};
		altFrames[2] = new byte[4][];
		altFrames[2][0] = new byte[]{9, 8};
		altFrames[2][1] = new byte[]{12, 12};
		altFrames[2][2] = new byte[]{17, 20};
		altFrames[2][3] = new byte[]{17, 20};
		altFrames[3] = new byte[3][];
		altFrames[3][0] = new byte[]{27, 31};
		altFrames[3][1] = new byte[]{25, 31};
		altFrames[3][2] = new byte[]{34, 26};
		altFrames[4] = new byte[4][];
		altFrames[4][0] = new byte[]{21, 18};
		altFrames[4][1] = new byte[]{25, 21};
		altFrames[4][2] = new byte[]{41, 31};
		altFrames[4][3] = new byte[]{38, 30};
		altFrames[5] = new byte[4][];
		altFrames[5][0] = new byte[]{24, 23};
		altFrames[5][1] = new byte[]{23, 23};
		altFrames[5][2] = new byte[]{24, 23};
		altFrames[5][3] = new byte[]{23, 23};
		altFrames[6] = new byte[4][];
		altFrames[6][0] = new byte[]{24, 24};
		altFrames[6][1] = new byte[]{24, 24};
		altFrames[6][2] = new byte[]{24, 24};
		altFrames[6][3] = new byte[]{24, 24};
		altFrames[7] = new byte[4][];
		altFrames[7][0] = new byte[]{24, 24};
		altFrames[7][1] = new byte[]{24, 24};
		altFrames[7][2] = new byte[]{24, 24};
		altFrames[7][3] = new byte[]{24, 24};
		for (int i = 0; i < animFrames2.length; i++) {
			animFrames2[i] = new byte[altFrames[i].length][];
			for (int j = 0; j < animFrames2[i].length; j++) {
				// Each buffer holds width × height bytes from the matching altFrames pair. For
				// example, {7, 8} gives 56 bytes, so the width passed to copyBytesStrided below
				// must equal the pair's first value.
				animFrames2[i][j] = new byte[altFrames[i][j][0] * altFrames[i][j][1]];
			}
		}
		byte[][] mapData = new byte[1][];
		DataInputStream input = openResource("/f.s");
		readShortRow(input, mapGrid, 2, true);
		// The stream is read strictly in sequence: one short row into mapGrid[2], then eight byte
		// sheets in animFrames2 order. Reordering these blocks misreads the resource.
		readByteRow(input, 0, mapData, 0, true);
		int srcWidth = 78;
		// Offsets are row × srcWidth + column in the sheet just read. This frame starts at row 6,
		// column 0, which is byte 468 of a 78-wide sheet. The last frame of this sheet ends at
		// column 56 + 22 = 78.
		copyBytesStrided(mapData[0], animFrames2[0][0], srcWidth * 6, 7, -1, 7, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[0][1], srcWidth * 3 + 7, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[0][2], srcWidth * 3 + 31, 25, -1, 25, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[0][3], srcWidth * 0 + 56, 22, -1, 22, srcWidth);
		// Dropping the reference before the next read means the previous sheet no longer needs to
		// stay reachable while the next one loads.
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 66;
		copyBytesStrided(mapData[0], animFrames2[1][0], srcWidth * 0 + 0, 23, -1, 23, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[1][1], srcWidth * 0 + 23, 20, -1, 20, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[1][2], srcWidth * 0 + 43, 23, -1, 23, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 55;
		copyBytesStrided(mapData[0], animFrames2[2][0], srcWidth * 5, 9, -1, 9, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[2][1], srcWidth * 4 + 9, 12, -1, 12, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[2][2], srcWidth * 0 + 21, 17, -1, 17, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[2][3], srcWidth * 0 + 38, 17, -1, 17, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 86;
		copyBytesStrided(mapData[0], animFrames2[3][0], srcWidth * 0 + 0, 27, -1, 27, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[3][1], srcWidth * 0 + 27, 25, -1, 25, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[3][2], srcWidth * 5 + 52, 34, -1, 34, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 126;
		copyBytesStrided(mapData[0], animFrames2[4][0], srcWidth * 13, 21, -1, 21, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[4][1], srcWidth * 10 + 21, 25, -1, 25, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[4][2], srcWidth * 0 + 46, 41, -1, 41, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[4][3], srcWidth * 0 + 87, 38, -1, 38, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 94;
		copyBytesStrided(mapData[0], animFrames2[5][0], srcWidth * 0 + 0, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[5][1], srcWidth * 0 + 24, 23, -1, 23, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[5][2], srcWidth * 0 + 47, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[5][3], srcWidth * 0 + 71, 23, -1, 23, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 96;
		// Four 24-wide frames side by side fill the 96-byte row exactly. Sheets 5 and 1 do the
		// same with 24 + 23 + 24 + 23 = 94 and 23 + 20 + 23 = 66.
		copyBytesStrided(mapData[0], animFrames2[6][0], srcWidth * 0 + 0, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[6][1], srcWidth * 0 + 24, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[6][2], srcWidth * 0 + 48, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[6][3], srcWidth * 0 + 72, 24, -1, 24, srcWidth);
		mapData[0] = null;
		readByteRow(input, 0, mapData, 0, true);
		srcWidth = 96;
		copyBytesStrided(mapData[0], animFrames2[7][0], srcWidth * 0 + 0, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[7][1], srcWidth * 0 + 24, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[7][2], srcWidth * 0 + 48, 24, -1, 24, srcWidth);
		copyBytesStrided(mapData[0], animFrames2[7][3], srcWidth * 0 + 72, 24, -1, 24, srcWidth);
		mapData[0] = null;
		// A failed close is ignored because every frame has already been copied out.
		try {
			input.close();
		} catch (Exception ex) {
		}
		input = null;
	}

	/**
	 * posX and posY here are the parameters, which hide the posX field. heading is the field,
	 * captured when the entry is created.
	 */
	private void initEntry(short slot, short posX, short posY, int entryType, int width, int entrySize, byte entryMode, int birthTime) {
		int entryWidth = 0;
		// The mode fixes the array length, and mode 1 writes up to index 24 so it needs all 25
		// slots. Any other mode leaves the length at 0, so the first store throws
		// ArrayIndexOutOfBoundsException.
		switch (entryMode) {
			case 0:
				entryWidth = 21;
				break;
			case 1:
				entryWidth = 25;
				break;
			case 2:
				entryWidth = 23;
				break;
		}
		// The slot's previous array is replaced, not reused, so any state it held is discarded.
		activeEffects[slot] = new short[entryWidth];
		activeEffects[slot][0] = posX;
		activeEffects[slot][1] = posY;
		activeEffects[slot][2] = (short) entryType;
		activeEffects[slot][3] = (short) width;
		// Slots 4 and 5 start equal to slots 0 and 1. Indices 6 to 14 are left at zero in every
		// mode.
		activeEffects[slot][4] = posX;
		activeEffects[slot][5] = posY;
		// Mode 1 always stores -10 here and ignores entrySize.
		activeEffects[slot][16] = (short) (entryMode == 1 ? -10 : entrySize);
		activeEffects[slot][17] = (short) (heading);
		if (entryMode == 1) {
			activeEffects[slot][15] = -1;
			activeEffects[slot][18] = 38;
			activeEffects[slot][19] = 5;
			activeEffects[slot][20] = 1;
			activeEffects[slot][21] = 1;
			activeEffects[slot][22] = (short) (posX);
			activeEffects[slot][23] = (short) posY;
			// The cast keeps only the low 16 bits, so a birthTime of 40000 is stored as -25536.
			activeEffects[slot][24] = (short) birthTime;
		}
	}

	/**
	 * Builds the size tables and cuts each of the four "/e<i>.s" sheets into dataTable buffers,
	 * filling mapGrid rows 3 to 6 along the way. mapGrid and loadProgress must already be
	 * allocated.
	 */
	private void initSizeTables() {

		// Entries hold either two or three bytes. The two-byte entries repeat values found in
		// frameSizes: crowdFrames[0][2..5] equal frameSizes[0][15..18], and crowdFrames[1] equals
		// frameSizes[1].
		crowdFrames = new byte[4][][];
		crowdFrames[0] = new byte[10][];
		crowdFrames[0][0] = new byte[]{52, 60, 45};
		crowdFrames[0][1] = new byte[]{47, 60, 33};
		crowdFrames[0][2] = new byte[]{53, 60};
		crowdFrames[0][3] = new byte[]{51, 44};
		crowdFrames[0][4] = new byte[]{50, 25};
		crowdFrames[0][5] = new byte[]{45, 15};
		crowdFrames[0][6] = new byte[]{55, 60, 41};
		crowdFrames[0][7] = new byte[]{54, 60, 39};
		crowdFrames[0][8] = new byte[]{41, 60, 44};
		crowdFrames[0][9] = new byte[]{54, 60, 40};

		crowdFrames[1] = new byte[14][];
		crowdFrames[1][0] = new byte[]{56, 39};
		crowdFrames[1][1] = new byte[]{61, 39};
		crowdFrames[1][2] = new byte[]{60, 39};
		crowdFrames[1][3] = new byte[]{57, 40};
		crowdFrames[1][4] = new byte[]{60, 40};
		crowdFrames[1][5] = new byte[]{60, 40};
		crowdFrames[1][6] = new byte[]{60, 40};
		crowdFrames[1][7] = new byte[]{60, 39};
		crowdFrames[1][8] = new byte[]{56, 41};
		crowdFrames[1][9] = new byte[]{60, 40};
		crowdFrames[1][10] = new byte[]{57, 41};
		crowdFrames[1][11] = new byte[]{60, 38};
		crowdFrames[1][12] = new byte[]{57, 33};
		crowdFrames[1][13] = new byte[]{51, 19};

		crowdFrames[2] = new byte[10][];
		crowdFrames[2][0] = new byte[]{46, 73, 35};
		crowdFrames[2][1] = new byte[]{45, 73, 38};
		crowdFrames[2][2] = new byte[]{42, 71};
		crowdFrames[2][3] = new byte[]{45, 47};
		crowdFrames[2][4] = new byte[]{40, 39};
		crowdFrames[2][5] = new byte[]{37, 16};
		crowdFrames[2][6] = new byte[]{46, 73, 37};
		crowdFrames[2][7] = new byte[]{46, 73, 37};
		crowdFrames[2][8] = new byte[]{34, 73, 33};
		crowdFrames[2][9] = new byte[]{38, 73, 37};

		crowdFrames[3] = new byte[8][];
		crowdFrames[3][0] = new byte[]{44, 59, 26};
		crowdFrames[3][1] = new byte[]{42, 60, 27};
		crowdFrames[3][2] = new byte[]{39, 57};
		crowdFrames[3][3] = new byte[]{39, 44};
		crowdFrames[3][4] = new byte[]{40, 23};
		crowdFrames[3][5] = new byte[]{36, 12};
		crowdFrames[3][6] = new byte[]{32, 59, 29};
		crowdFrames[3][7] = new byte[]{32, 59, 27};


		// Each pair's first value is the width passed to the copies below. The row counts 19, 14,
		// 19 and 17 must match the number of copy calls in the matching branch. Byte literals
		// above 127 would not compile, so no dimension can exceed that.
		byte[][][] frameSizes = new byte[4][][];

		frameSizes[0] = new byte[19][];
		frameSizes[0][0] = new byte[]{55, 41};
		frameSizes[0][1] = new byte[]{54, 39};
		frameSizes[0][2] = new byte[]{41, 44};
		frameSizes[0][3] = new byte[]{54, 40};
		frameSizes[0][4] = new byte[]{32, 29};
		frameSizes[0][5] = new byte[]{52, 45};
		frameSizes[0][6] = new byte[]{41, 33};
		frameSizes[0][7] = new byte[]{24, 28};
		frameSizes[0][8] = new byte[]{31, 28};
		frameSizes[0][9] = new byte[]{37, 28};
		frameSizes[0][10] = new byte[]{24, 28};
		frameSizes[0][11] = new byte[]{34, 27};
		frameSizes[0][12] = new byte[]{26, 27};
		frameSizes[0][13] = new byte[]{24, 27};
		frameSizes[0][14] = new byte[]{23, 27};
		frameSizes[0][15] = new byte[]{53, 60};
		frameSizes[0][16] = new byte[]{51, 44};
		frameSizes[0][17] = new byte[]{50, 25};
		frameSizes[0][18] = new byte[]{45, 15};

		frameSizes[1] = new byte[14][];
		frameSizes[1][0] = new byte[]{56, 39};
		frameSizes[1][1] = new byte[]{61, 39};
		frameSizes[1][2] = new byte[]{60, 39};
		frameSizes[1][3] = new byte[]{57, 40};
		frameSizes[1][4] = new byte[]{60, 40};
		frameSizes[1][5] = new byte[]{60, 40};
		frameSizes[1][6] = new byte[]{60, 40};
		frameSizes[1][7] = new byte[]{60, 39};
		frameSizes[1][8] = new byte[]{56, 41};
		frameSizes[1][9] = new byte[]{60, 40};
		frameSizes[1][10] = new byte[]{57, 41};
		frameSizes[1][11] = new byte[]{60, 38};
		frameSizes[1][12] = new byte[]{57, 33};
		frameSizes[1][13] = new byte[]{51, 19};

		frameSizes[2] = new byte[19][];
		frameSizes[2][0] = new byte[]{46, 37};
		frameSizes[2][1] = new byte[]{46, 37};
		frameSizes[2][2] = new byte[]{34, 33};
		frameSizes[2][3] = new byte[]{38, 37};
		frameSizes[2][4] = new byte[]{25, 44};
		frameSizes[2][5] = new byte[]{46, 35};

		frameSizes[2][6] = new byte[]{45, 38};
		frameSizes[2][7] = new byte[]{28, 45};
		frameSizes[2][8] = new byte[]{35, 45};
		frameSizes[2][9] = new byte[]{35, 45};
		frameSizes[2][10] = new byte[]{16, 45};
		frameSizes[2][11] = new byte[]{26, 43};
		frameSizes[2][12] = new byte[]{26, 43};
		frameSizes[2][13] = new byte[]{37, 43};
		frameSizes[2][14] = new byte[]{30, 43};
		frameSizes[2][15] = new byte[]{42, 71};
		frameSizes[2][16] = new byte[]{45, 47};
		frameSizes[2][17] = new byte[]{40, 39};
		frameSizes[2][18] = new byte[]{37, 16};

		frameSizes[3] = new byte[17][];
		frameSizes[3][0] = new byte[]{31, 29};
		frameSizes[3][1] = new byte[]{31, 27};
		frameSizes[3][2] = new byte[]{31, 30};
		frameSizes[3][3] = new byte[]{37, 26};
		frameSizes[3][4] = new byte[]{31, 27};
		frameSizes[3][5] = new byte[]{38, 34};
		frameSizes[3][6] = new byte[]{28, 34};
		frameSizes[3][7] = new byte[]{26, 34};
		frameSizes[3][8] = new byte[]{36, 34};
		frameSizes[3][9] = new byte[]{30, 36};
		frameSizes[3][10] = new byte[]{31, 36};
		frameSizes[3][11] = new byte[]{20, 36};
		frameSizes[3][12] = new byte[]{18, 36};
		frameSizes[3][13] = new byte[]{39, 57};
		frameSizes[3][14] = new byte[]{39, 44};
		frameSizes[3][15] = new byte[]{40, 23};
		frameSizes[3][16] = new byte[]{36, 12};

		// These rows repeat frameSizes entries, so edit both together. bgFrames[0] is
		// frameSizes[0][7..14] plus [0][4]. bgFrames[1] is frameSizes[3][5..12] plus [3][2].
		// bgFrames[2] is frameSizes[2][7..14] plus [2][4].
		bgFrames = new byte[3][9][];

		bgFrames[0][0] = new byte[]{24, 28};
		bgFrames[0][1] = new byte[]{31, 28};
		bgFrames[0][2] = new byte[]{37, 28};
		bgFrames[0][3] = new byte[]{24, 28};
		bgFrames[0][4] = new byte[]{34, 27};
		bgFrames[0][5] = new byte[]{26, 27};
		bgFrames[0][6] = new byte[]{24, 27};
		bgFrames[0][7] = new byte[]{23, 27};
		bgFrames[0][8] = new byte[]{32, 29};

		bgFrames[1][0] = new byte[]{38, 34};
		bgFrames[1][1] = new byte[]{28, 34};
		bgFrames[1][2] = new byte[]{26, 34};
		bgFrames[1][3] = new byte[]{36, 34};
		bgFrames[1][4] = new byte[]{30, 36};
		bgFrames[1][5] = new byte[]{31, 36};
		bgFrames[1][6] = new byte[]{20, 36};
		bgFrames[1][7] = new byte[]{18, 36};
		bgFrames[1][8] = new byte[]{31, 30};

		bgFrames[2][0] = new byte[]{28, 45};
		bgFrames[2][1] = new byte[]{35, 45};
		bgFrames[2][2] = new byte[]{35, 45};
		bgFrames[2][3] = new byte[]{16, 45};
		bgFrames[2][4] = new byte[]{26, 43};
		bgFrames[2][5] = new byte[]{26, 43};
		bgFrames[2][6] = new byte[]{37, 43};
		bgFrames[2][7] = new byte[]{30, 43};
		bgFrames[2][8] = new byte[]{25, 44};
		dataTable = new byte[4][][];
		// The fixed count of 4 matches the lengths of dataTable and frameSizes.
		for (int i = 0; i < 4; i++) {
			byte[][] pixelBuffer = new byte[1][];
			DataInputStream stream = openResource(new StringBuffer().append("/e").append(i).append(".s").toString());
			// Sheet i fills mapGrid row 3 + i; row 2 was already taken by "/f.s" in initFrames.
			readShortRow(stream, mapGrid, 3 + i, true);
			readByteRow(stream, 0, pixelBuffer, 0, true);
			dataTable[i] = new byte[frameSizes[i].length][];
			for (int j = 0; j < frameSizes[i].length; j++) {
				// For example, frameSizes[0][0] = {55, 41} gives a 2255-byte buffer.
				dataTable[i][j] = new byte[frameSizes[i][j][0] * frameSizes[i][j][1]];
			}
			// Progress advances by 3 here, 3 mid-branch and 3 after close. That is 9 per sheet and
			// 36 across the four sheets.
			loadProgress[1] += 3;
			if (i == 0) {
				int srcWidth = 168;
				// Row 81, column 104 of a 168-wide sheet gives offset 13608 + 104 = 13712. The
				// rightmost frames in this sheet end at 144 + 24 = 168.
				copyBytesStrided(pixelBuffer[0], dataTable[i][0], srcWidth * 81 + 104, 55, -1, 55, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][1], srcWidth * 139 + 0, 54, -1, 54, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][2], srcWidth * 100 + 54, 41, -1, 41, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][3], srcWidth * 122 + 95, 54, -1, 54, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][4], srcWidth * 144 + 54, 32, -1, 32, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][5], srcWidth * 34 + 0, 52, -1, 52, srcWidth);

				copyBytesStrided(pixelBuffer[0], dataTable[i][6], srcWidth * 0 + 0, 41, -1, 41, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][7], srcWidth * 27 + 52, 24, -1, 24, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][8], srcWidth * 27 + 76, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][9], srcWidth * 27 + 107, 37, -1, 37, srcWidth);
				loadProgress[1] += 3;
				copyBytesStrided(pixelBuffer[0], dataTable[i][10], srcWidth * 27 + 144, 24, -1, 24, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][11], srcWidth * 0 + 41, 34, -1, 34, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][12], srcWidth * 0 + 75, 26, -1, 26, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][13], srcWidth * 0 + 101, 24, -1, 24, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][14], srcWidth * 0 + 125, 23, -1, 23, srcWidth);

				copyBytesStrided(pixelBuffer[0], dataTable[i][15], srcWidth * 79 + 0, 53, -1, 53, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][16], srcWidth * 56 + 53, 51, -1, 51, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][17], srcWidth * 55 + 104, 50, -1, 50, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][18], srcWidth * 163 + 104, 45, -1, 45, srcWidth);
			} else if (i == 1) {
				// The rightmost frame in row 0 ends at 357 + 57 = 414, the sheet width.
				int srcWidth = 414;
				copyBytesStrided(pixelBuffer[0], dataTable[i][0], srcWidth * 0 + 233, 56, -1, 56, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][1], srcWidth * 0 + 289, 61, -1, 61, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][2], srcWidth * 39 + 237, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][3], srcWidth * 41 + 0, 57, -1, 57, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][4], srcWidth * 41 + 57, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][5], srcWidth * 41 + 117, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][6], srcWidth * 41 + 177, 60, -1, 60, srcWidth);
				loadProgress[1] += 3;
				copyBytesStrided(pixelBuffer[0], dataTable[i][7], srcWidth * 0 + 0, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][8], srcWidth * 0 + 60, 56, -1, 56, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][9], srcWidth * 0 + 116, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][10], srcWidth * 0 + 176, 57, -1, 57, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][11], srcWidth * 39 + 297, 60, -1, 60, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][12], srcWidth * 0 + 357, 57, -1, 57, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][13], srcWidth * 32 + 361, 51, -1, 51, srcWidth);
			} else if (i == 2) {
				int srcWidth = 166;
				copyBytesStrided(pixelBuffer[0], dataTable[i][0], srcWidth * 88 + 0, 46, -1, 46, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][1], srcWidth * 88 + 46, 46, -1, 46, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][2], srcWidth * 96 + 92, 34, -1, 34, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][3], srcWidth * 90 + 126, 38, -1, 38, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][4], srcWidth * 129 + 134, 25, -1, 25, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][5], srcWidth * 0 + 0, 46, -1, 46, srcWidth);

				copyBytesStrided(pixelBuffer[0], dataTable[i][6], srcWidth * 45 + 0, 45, -1, 45, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][7], srcWidth * 0 + 46, 28, -1, 28, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][8], srcWidth * 0 + 74, 35, -1, 35, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][9], srcWidth * 0 + 109, 35, -1, 35, srcWidth);
				loadProgress[1] += 3;
				copyBytesStrided(pixelBuffer[0], dataTable[i][10], srcWidth * 0 + 144, 16, -1, 16, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][11], srcWidth * 45 + 45, 26, -1, 26, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][12], srcWidth * 45 + 71, 26, -1, 26, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][13], srcWidth * 45 + 97, 37, -1, 37, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][14], srcWidth * 45 + 134, 30, -1, 30, srcWidth);

				copyBytesStrided(pixelBuffer[0], dataTable[i][15], srcWidth * 125 + 0, 42, -1, 42, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][16], srcWidth * 149 + 42, 45, -1, 45, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][17], srcWidth * 157 + 87, 40, -1, 40, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][18], srcWidth * 180 + 127, 37, -1, 37, srcWidth);
			} else if (i == 3) {
				// The rightmost frame ends at 129 + 36 = 165, the sheet width.
				int srcWidth = 165;
				copyBytesStrided(pixelBuffer[0], dataTable[i][0], srcWidth * 70 + 101, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][1], srcWidth * 70 + 132, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][2], srcWidth * 40 + 134, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][3], srcWidth * 0 + 0, 37, -1, 37, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][4], srcWidth * 34 + 0, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][5], srcWidth * 0 + 37, 38, -1, 38, srcWidth);

				copyBytesStrided(pixelBuffer[0], dataTable[i][6], srcWidth * 0 + 75, 28, -1, 28, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][7], srcWidth * 0 + 103, 26, -1, 26, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][8], srcWidth * 0 + 129, 36, -1, 36, srcWidth);
				loadProgress[1] += 3;
				copyBytesStrided(pixelBuffer[0], dataTable[i][9], srcWidth * 34 + 31, 30, -1, 30, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][10], srcWidth * 34 + 61, 31, -1, 31, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][11], srcWidth * 34 + 92, 20, -1, 20, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][12], srcWidth * 34 + 112, 18, -1, 18, srcWidth);

				copyBytesStrided(pixelBuffer[0], dataTable[i][13], srcWidth * 70 + 0, 39, -1, 39, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][14], srcWidth * 83 + 39, 39, -1, 39, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][15], srcWidth * 104 + 78, 40, -1, 40, srcWidth);
				copyBytesStrided(pixelBuffer[0], dataTable[i][16], srcWidth * 115 + 118, 36, -1, 36, srcWidth);
			}
			pixelBuffer = null;
			try {
				stream.close();
			} catch (Exception ex) {
			}
			stream = null;
			loadProgress[1] += 3;
		}
		// frameSizes is only needed to size the buffers; dataTable keeps the result.
		frameSizes = null;
	}
}
