package jp.ne.velvevio.hallqr;

import java.io.Serializable;

/**
 * 1行分のデータ
 */
public class RowData implements Serializable{
	/**
	 * Instances implement Serializable; changing fields without updating this id breaks previously
	 * serialized data.
	 */
	private static final long serialVersionUID = 1L;

	private int positionNo;
	private String modelName;
	private String separatable;

	private String cellSerial;
	private String frameSerial;
	private String boardSerial;
	private String codec;
	private String option;

	private String cellQr;
	private String frameQr;
	private String boardQr;
	
	private int cellQrStatus;
	private int frameQrStatus;
	private int boardQrStatus;
	
	private String psType;
	
	/**
	 * コンストラクタ
	 * @param positionNo 
	 * @param psType 
	 * @param separatable 
	 * @param modelName 
	 * @param cellSerial 
	 * @param frameSerial 
	 * @param boardSerial 
	 * @param option 
	 * @param cellQr 
	 * @param frameQr 
	 * @param boardQr 
	 * @param cellQrStatus 
	 * @param frameQrStatus 
	 * @param boardQrStatus 
	 */
	public RowData(int positionNo, String psType, String separatable, String modelName, String cellSerial, String frameSerial, String boardSerial, String option, String cellQr, String frameQr, String boardQr,
			int cellQrStatus, int frameQrStatus, int boardQrStatus) {
		super();
		this.positionNo = positionNo;
		this.psType = psType;
		this.separatable = separatable;
		this.modelName = modelName;
		this.cellSerial = cellSerial;
		this.frameSerial = frameSerial;
		this.boardSerial = boardSerial;
		this.option = option;
		this.cellQr = cellQr;
		this.frameQr = frameQr;
		this.boardQr = boardQr;
		// Statuses are stored as given, so a 0 passed here stays until setSerialStatus is called.
		this.cellQrStatus = cellQrStatus;
		this.frameQrStatus = frameQrStatus;
		this.boardQrStatus = boardQrStatus;
	}

	/**
	 * @return PS位置番号
	 */
	public int getPositionNo() {
		return positionNo;
	}

	/**
	 * @return PSタイプ
	 */
	public String getPsType() {
		return psType;
	}
	
	/**
	 * @return modelName PS型式
	 */
	public String getModelName() {
		return modelName;
	}

	/**
	 * @return separatable 分離・一体
	 */
	public String getSeparatable() {
		return separatable;
	}

	/**
	 * @return cellSerial CELL号機
	 */
	public String getCellSerial() {
		return cellSerial;
	}

	/**
	 * @return frameSerial フレーム号機
	 */
	public String getFrameSerial() {
		return frameSerial;
	}

	/**
	 * @return boardSerial 制御基板号機
	 */
	public String getBoardSerial() {
		return boardSerial;
	}

	/**
	 * @return option 特注品コード
	 */
	public String getOption() {
		return option;
	}

	/**
	 * @return cellQr セルQRコード
	 */
	public String getCellQr() {
		return cellQr;
	}

	/**
	 * @return frameQr フレームQRコード
	 */
	public String getFrameQr() {
		return frameQr;
	}

	/**
	 * @return boardQr 制御基板QRコード
	 */
	public String getBoardQr() {
		return boardQr;
	}

	/**
	 * @return cellQrのステータス
	 */
	public int getCellQrStatus() {
		return cellQrStatus;
	}

	/**
	 * @return frameQrのステータス
	 */
	public int getFrameQrStatus() {
		return frameQrStatus;
	}

	/**
	 * @return boardQrのステータス
	 */
	public int getBoardQrStatus() {
		return boardQrStatus;
	}

	/**
	 * @return codec コーデック
	 */
	public String getCodec() {
		return codec;
	}

	/**
	 * @param codec コーデック
	 */
	public void setCodec(String codec) {
		this.codec = codec;
	}

	/**
	 * Viewのステータスを直接更新します。
	 * @param codeType CELL:0,FRAME:1,BOARD:2
	 * @param status ステータス
	 * @param qr QR文字列
	 */
	public void setSerialStatus(int codeType, int status, String qr){
		// codeType 0 = cell, 1 = frame, 2 = board; any other value changes no QR but still runs
		// the normalization below.
		switch(codeType){
		case 0:
			this.cellQrStatus = status;
			this.cellQr = qr;
			break;
		case 1:
			this.frameQrStatus = status;
			this.frameQr = qr;
			break;
		case 2:
			this.boardQrStatus = status;
			this.boardQr = qr;
			break;
		}
		
		//0は-1に。
		if(this.cellQrStatus == 0) {
			this.cellQrStatus = -1;
		}
		if(this.frameQrStatus == 0) {
			this.frameQrStatus = -1;
		}
		if(this.boardQrStatus == 0) {
			this.boardQrStatus = -1;
		}
	}

	/**
	 * １行のデータからステータスを取り出します。
	 * @param type CELL:0,FRAME:1,BOARD:2
	 * @return ステータス
	 */
	public int getSerialStatus(int type){
		// An unknown type returns 0, which setSerialStatus never leaves behind.
		int result = 0;
		switch(type){
		case 0:
			result = this.getCellQrStatus();
			break;
		case 1:
			result = this.getFrameQrStatus();
			break;
		case 2:
			result = this.getBoardQrStatus();
			break;
		}
		return result;
	}
	
	/**
	 * 1行を初期値に戻します。
	 */
	public void clear(){
		// Only the scanned QR strings and their statuses are reset; position, model, serials,
		// option and codec are kept.
		this.cellQr = null;
		this.frameQr = null;
		this.boardQr = null;
		this.cellQrStatus = -1;
		this.frameQrStatus = -1;
		this.boardQrStatus = -1;
	}

}
