/*
 * Parses a scanned QR string into a format code, a component kind and a serial. The constructor
 * tries each format parser in turn until one sets method, and a parser that fails leaves method at
 * M_NONE. source is assigned last, so it holds the input string whatever the parsers did.
 * component uses ST_NONE (0) for "no component", and the COMP constants are positive, which is why
 * the prefix parsers test component > 0.
 */
package jp.ne.velvevio.hallqr;

/**
 * QR文字列の解析結果
 *
 */
public class QrData {

	/** 方式：なし */
	public final static int M_NONE = 0;
	/** 方式：Nikkoso */
	public final static int M_NIKKOSO = 2;
	/** 方式：Nichidenkyo */
	public final static int M_NICHIDENKYO = 3;
	/** 方式：GSCM */
	public final static int M_GSCM = 4;
	/** 方式：EnterRise */
	public final static int M_ENTERRISE = 5;
	/** 方式：SMAP */
	public final static int M_SMAP = 8;

	/** 状態：なし */
	public final static int ST_NONE = 0;

	/** 構成部品：セル */
	public static final int COMP_CELL = 1;
	/** 構成部品：フレーム */
	public static final int COMP_FRAME = 2;
	/** 構成部品：基板 */
	public static final int COMP_BOARD = 3;
	
	/** 種別 */
	private int component = ST_NONE;
	/** シリアル番号 */
	private String serial = "";
	/** ソースデータ */
	private String source = "";

	/** QRの記載方式 */
	private int method = M_NONE;
	
	/**
	 * コンストラクタ
	 */
	public QrData() {
	}

	/**
	 * コンストラクタ
	 * @param serialCode QR文字列
	 */
	public QrData(String serialCode){
		// Order decides which format wins when a string could match more than one. Parsers after
		// the first run only while method is still M_NONE.
		this.nikkoso(serialCode);
		if(this.method == M_NONE){
			this.gscm(serialCode);
		}
		if(this.method == M_NONE){
			this.smap(serialCode);
		}
		if(this.method == M_NONE){
			this.nichidenkyo(serialCode);
		}
		if(this.method == M_NONE){
			this.enterrise(serialCode);
		}
		this.source = serialCode;
	}
	
	/**
	 * @return method QRの記載方式
	 */
	public int getMethod() {
		return method;
	}

	/**
	 * @return source QR文字列
	 */
	public String getSource() {
		return source;
	}
	/**
	 * @return serial シリアル番号
	 */
	public String getSerial() {
		return serial;
	}
	/**
	 * @return component 部品の種類
	 */
	public int getSerialType() {
		return this.component;
	}

	/**
	 * Nikkoso形式のQRコードから種別とシリアルを取り出す
	 * @param serialCode QRコード
	 */
	private void nikkoso(String serialCode) {
		if(serialCode.length()!=13){
			return;
		}

		// The byte-length check rejects strings whose characters encode to more than one byte in
		// the default charset, even when they are 13 characters long.
		if(serialCode.getBytes().length!=13){
			return;
		}
		// The 13 characters are read as: kind at 0, code at 1, month at 2-3, phase at 4-5, add
		// flag at 6 and a six-character manufacturing number at 7-12.
		String kindOfRemotecontroller = serialCode.substring(0, 1);
		String code = serialCode.substring(1, 2);
		String productionMonth = serialCode.substring(2, 4);
		String productionPhase = serialCode.substring(4, 6);
		String add = serialCode.substring(6, 7);
		String manufacturingNumber = serialCode.substring(7);

		int year = 0;
		boolean isHeisei = true;
		try {
			// The phase is mapped to a year offset: 98-99 becomes 0-1, 1-12 becomes 3-14, and
			// 13-97 becomes 1-85 with isHeisei cleared. Adding 64 turns the offset into a letter,
			// so phase "05" gives 7 + 64 = 71, which is 'G'.
			year = Integer.parseInt(productionPhase);

			if (98 <= year && year <= 99)
			{
				year = year - 98;
			} else if (1 <= year && year <= 12) {
				year = year + 2;
			} else if (13 <= year && year <= 97) {
				year = year - 12;
				isHeisei = false;
			}

		} catch (NumberFormatException e) {
			return;
		}
		year += 64;

		// When the kind/code pair is not allowed, no field is set, and the constructor moves on to
		// the next format.
		if ((kindOfRemotecontroller.matches("[MP]") && code.matches("[0-2]"))
				|| (kindOfRemotecontroller.matches("[CK]") && code
						.matches("[0-3]"))) {

			// A worked example is "M10405" + "1" + "123456": the month "04" and letter 'G' give
			// "04-G", the add flag gives "04-G2", and M with code 1 in the Heisei range gives
			// "04-G2-?". The space and the kind then give the serial "04-G2-? M123456" with
			// component COMP_CELL.
			serialCode = productionMonth + "-" + (char) (year);
			if (add.equals("1")) {
				serialCode = serialCode + "2";
			}

			if (isHeisei
					&& (kindOfRemotecontroller.matches("[MP]") && code
							.matches("[0-1]") || (kindOfRemotecontroller.matches("[CK]") && code
							.matches("[023]")))) {
				serialCode = serialCode + "-?";
			}
			serialCode +=  " ";

			if (kindOfRemotecontroller.matches("[CKM]")) {
				serialCode += kindOfRemotecontroller;
			}
			serialCode += manufacturingNumber;
			this.serial = serialCode;

			int num = Integer.parseInt(code);
			this.method = M_NIKKOSO;
			// 先頭文字によって部品コードの割り当てが異なる
			if (kindOfRemotecontroller.matches("[MP]")) {
				switch (num) {
				case 0:
					this.component = COMP_FRAME;
					break;
				case 1:
					this.component = COMP_CELL;
					break;
				case 2:
					this.component = COMP_BOARD;
					break;
				}
			} else {
				switch (num) {
				case 0:
				case 3:
					this.component = COMP_CELL;
					break;
				case 1:
					this.component = COMP_BOARD;
					break;
				case 2:
					this.component = COMP_FRAME;
					break;
				}
			}
		}

		return;
	}

	/**
	 * Nichidenkyo形式のQR
	 * @param serialCode QR文字列
	 */
	private void nichidenkyo(String serialCode){
		// The fields are reset here, but source is set again by the constructor after this call.
		this.component = ST_NONE;
		this.serial = "";
		this.source = "";
		this.method = M_NONE;
		char st[] = serialCode.toCharArray();
		//1～3、英大文字、'-' で始まるもの
		if((st[0] == '1' || st[0] == '2' || st[0] == '3') && ('A' <= st[1] && st[1] <= 'Z' && st[2] == '-')){
			this.method = M_NICHIDENKYO;
			this.serial = serialCode;
			return;
		}
		//1～3、数字(1～9)または英大文字で始まるものは基板
		if((st[0] == '1' || st[0] == '2' || st[0] == '3') && ('1' <= st[1] && st[1] <= '9' || 'A' <= st[1] && st[1] <= 'Z' )){
			this.component = QrData.COMP_BOARD;
			this.method = M_NICHIDENKYO;
			this.serial = serialCode;
		}
		return;
	}
	
	/**
	 * EnterRise形式のQRをチェック
	 * @param serialCode QRコード文字列
	 */
	private void enterrise(String serialCode){
		//マルチバイトが入る場合は不許可
		if(serialCode.length() != (serialCode.getBytes().length)){
			return;
		}

		// 'A' plus nine digits is a cell, and 'B' plus seven digits is a board, with the letter
		// removed from the serial. For example "A123456789" gives the serial "123456789".
		if((serialCode.charAt(0) == 'A') && (serialCode.getBytes().length == 10) && serialCode.substring(1).matches("^[0-9]+$")){
			this.serial = serialCode.substring(1);
			this.method = M_ENTERRISE;
			this.component = COMP_CELL;
			return;
		}else if((serialCode.charAt(0) == 'B') && (serialCode.getBytes().length == 8) && serialCode.substring(1).matches("^[0-9]+$")){
			this.serial = serialCode.substring(1);
			this.method = M_ENTERRISE;
			this.component = COMP_BOARD;
			return;
		}
		
	}
	
	/**
	 * GSCM形式のQR
	 * @param serialCode QR文字列
	 */
	private void gscm(String serialCode){
		//先頭3文字だけでここは判断している
		this.component = ST_NONE;
		String head = serialCode.substring(0, 3);
		if(head.equals("#CE")) {
			this.component = COMP_CELL;
		}
		if(head.equals("#FR")) {
			this.component = COMP_FRAME;
		}
		if(head.equals("#BD")) {
			this.component = COMP_BOARD;
		}
			
		// A prefix of "#CE", "#FR" or "#BD" gives a positive component, and the serial is
		// everything after those three characters.
		if(this.component > 0){
			this.method = M_GSCM;
			this.serial = serialCode.substring(3);
		}
	}
	
	/**
	 * SMAP形式のQR
	 * @param serialCode QRデータの文字列
	 */
	private void smap(String serialCode){
		//先頭3文字だけでここは判断している
		this.component = ST_NONE;
		String head = serialCode.substring(0, 3);
		if(head.equals("*1*")) {
			this.component = COMP_CELL;
		}
		if(head.equals("*2*")) {
			this.component = COMP_FRAME;
		}
		if(head.equals("*3*")) {
			this.component = COMP_BOARD;
		}
		
		// The "*1*", "*2*" and "*3*" prefixes work the same way as in gscm, mapping to cell, frame
		// and board.
		if(this.component > 0){
			this.method = M_SMAP;
			this.serial = serialCode.substring(3);
		}
	}

}
