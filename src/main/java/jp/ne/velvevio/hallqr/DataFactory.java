/*
 * Keeps one replacement job in a local SQLite database and moves it to and from XML files on
 * external storage. The database has three tables: a one-row summary (replacement), the machines
 * now at each position (all_machines), and the machines being brought in or refitted (attachx).
 * loadDataFromStorage fills the tables from a "rep-*.xml" file that getSourceFile finds. setQrCode
 * and clearRow then record or undo scanned QR codes part by part. getCoreData, getStatus and the
 * summary getters read the tables for display. saveDataToStorage writes the scanned results to a
 * "RES-*.xml" file in the same directory.
 */
package jp.ne.velvevio.hallqr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * データベースへのアクセスを行うモジュール
 */
public class DataFactory extends SQLiteOpenHelper {
	/**
	 * The same name is passed to the helper and to deleteDatabase, so both refer to one file.
	 */
	private static final String DATABASE_FILE_NAME = "database-data2";

	public DataFactory(Context context){
		// Version 1 with an empty onUpgrade, so the schema only ever comes from onCreate.
		super(context, DATABASE_FILE_NAME, null, 1);
	}

	/**
	 * replacement テーブルの各項目を読み出す。null の場合は空文字列を返す。
	 * @return
	 */
	public String getReplacementNo() {return getSummary(0);}
	/**
	 * The indexes follow the column order of the replacement table: replacement_no 0, section_code
	 * 1, section_name 2, open_day 3, delivery_day 4.
	 */
	public String getSectionCode() {return getSummary(1);}
	public String getSectionName() {return getSummary(2);}
	public String getOpenDay() {return getSummary(3);}
	public String getDeliveryDay() {return getSummary(4);}

	/**
	 * Dumps up to 20 rows of all_machines as text for inspection. String concatenation writes a
	 * null column as the text "null".
	 */
	public String getDebugMessage() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("select * from all_machines", null);
		}catch(NullPointerException e)
		{
			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return "";
		}
		
		String s = "";
		int count = 0;
		// At most 20 rows are listed, each value followed by a comma; an empty table gives "".
		do{
			for (int n=0; n<cursor.getColumnCount(); n++){
				s = s + cursor.getString(n) + ",";
			}
			s = s + "\n";
			count++;
			if (count == 20) break;
		}while(cursor.moveToNext());
		cursor.close();
		return s;
	}
	/**
	 * Returns one row of counts, and the caller must close the cursor. The first 9 columns come
	 * from attachx, grouped by introduction_type below 0, above 0 or null. The last 9 come from
	 * all_machines, grouped by new_position_no equal to -9, above 0 or empty. Each group of three
	 * is status 1, status 2, then the total. Several aliases (y1, y2, y0) repeat, so read the
	 * columns by position.
	 */
	public Cursor getStatus() {  
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("select * from (select "
			+ " sum(case when introduction_type < 0 and status = 1 then 1 else 0 end) n1 "
			+ ", sum(case when introduction_type < 0 and status = 2 then 1 else 0 end) n2 "
			+ ", sum(case when introduction_type < 0 then 1 else 0 end) n0"
			+ ", sum(case when introduction_type > 0 and status = 1 then 1 else 0 end) x1 "
			+ ", sum(case when introduction_type > 0 and status = 2 then 1 else 0 end) x2 "
			+ ", sum(case when introduction_type > 0 then 1 else 0 end) x0"
			+ ", sum(case when introduction_type is null and status = 1 then 1 else 0 end) y1"
			+ ", sum(case when introduction_type is null and status = 2 then 1 else 0 end) y2"
			+ ", sum(case when introduction_type is null and status in (1, 2) then 1 else 0 end) y0"
			+ " from attachx) x,"
			+ " (select "
			+ " sum(case when new_position_no = -9 and status = 1 then 1 else 0 end) r1"
			+ ", sum(case when new_position_no = -9 and status = 2 then 1 else 0 end) r2"
			+ ", sum(case when new_position_no = -9 then 1 else 0 end) r0"
			+ ", sum(case when new_position_no > 0 and status = 1 then 1 else 0 end) y1"
			+ ", sum(case when new_position_no > 0 and status = 2 then 1 else 0 end) y2"
			+ ", sum(case when new_position_no > 0 then 1 else 0 end) y0"
			+ ", sum(case when new_position_no = '' and status = 1 then 1 else 0 end) y1"
			+ ", sum(case when new_position_no = '' and status = 2 then 1 else 0 end) y2"
			+ ", sum(case when new_position_no = '' and status in (1, 2) then 1 else 0 end) y0"
			+ " from all_machines) y", null);
		}catch(NullPointerException e)
		{
			return null;
		}
		// Aggregate queries without GROUP BY yield exactly one row, and this positions the cursor
		// on it.
		cursor.moveToFirst();
		
		if(cursor.getColumnCount()==0) return null;
		if(cursor.getCount()==0) return null;
		
		if (cursor.isClosed()) return null;
		return cursor;
	}

	/**
	 * Reads one column of the first replacement row by index. Both an empty table and a null value
	 * give "".
	 */
	private String getSummary(int summaryId) {
		String s = "";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try{
			cursor = db.rawQuery("select * from replacement", null);
		}catch(NullPointerException e)
		{
			return s;
		}
		cursor.moveToFirst();
		
		if(cursor.getColumnCount()==0) return "";
		if(cursor.getCount()==0) {
			cursor.close();
			return "";
		}
		
		if (cursor.isClosed()) return "";
		
		if (cursor.getString(summaryId)!=null)
		{
			s = cursor.getString(summaryId);
		}
		cursor.close();
		return s;
	}
	

	/**
	 * Subset 0 lists every machine whose new_position_no is not empty. Subset 1 lists only those
	 * marked -9.
	 */
	public ArrayList<RowData> getFullData() {return getCoreData(0);}
	public ArrayList<RowData> getSubsetData() {return getCoreData(1);}
	/**
	 * subsetId below 4 selects the current machine's values. Subset 4 and above prefer the attachx
	 * values, falling back to all_machines when an attachx column is null. Column 7 is a display
	 * marker: new_position_no 12 becomes "→12" while -9 stays "-9", and introduction_type 5
	 * becomes "←5". Returns null rather than an empty list when nothing matches.
	 */
	public ArrayList<RowData> getCoreData(int subsetId) {
		String sql;
		ArrayList<RowData> list = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		if (subsetId < 4){
			sql = "select m.position_no, m.ps_type, m.separatable, "
				+ "m.model_name, m.cell_serial, m.frame_serial, m.board_serial, "
				+ "case when m.new_position_no > 0 then '→' || m.new_position_no else m.new_position_no end , "
				+ "ifnull(m.cell_qr, ' '), ifnull(m.frame_qr, ' '), ifnull(m.board_qr, ' '), "
				+ "m.cell_qr_status, m.frame_qr_status, m.board_qr_status "
				+ "from all_machines m "
				+ "left join attachx a on m.position_no = a.position_no"
			;
		}else{
			// In this branch the statuses come only from attachx, so a position without an attachx
			// row has null statuses.
			sql = "select m.position_no, ifnull(a.ps_type, m.ps_type), ifnull(a.separatable, m.separatable), "
				+ "ifnull(a.model_name, m.model_name), ifnull(a.cell_serial, m.cell_serial), ifnull(a.frame_serial, m.frame_serial), ifnull(a.board_serial, m.board_serial), "
				+ "coalesce(case when a.introduction_type > 0 then '←' || a.introduction_type else a.introduction_type end, '') , "
				+ "ifnull(a.cell_qr, ' ') as after_cell_qr, ifnull(a.frame_qr, ' ') as after_frame_qr, ifnull(a.board_qr, ' ') as after_board_qr, "
				+ "a.cell_qr_status, a.frame_qr_status, a.board_qr_status "
				+ "from all_machines m "
				+ "left join attachx a on m.position_no = a.position_no"
			;
		}
		// Subset 3 and any value above 6 fall through to default and return every row unfiltered.
		switch (subsetId){
		case 0:
			sql = sql + " where m.new_position_no <> ''";
			break;
		case 1:
			sql = sql + " where m.new_position_no = -9";
			break;
		case 2:
			sql = sql + " where m.new_position_no > 0";
			break;
		case 4:
			sql = sql + " where a.introduction_type <> ''";
			break;
		case 5:
			sql = sql + " where a.introduction_type < 0";
			break;	
		case 6:
			sql = sql + " where a.introduction_type > 0";
			break;	
		default:
			break;
		}
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.getColumnCount()==0)
			return null;
		if(cursor.getCount()==0) {
			cursor.close();
			return null;
		}
		cursor.moveToFirst();
		if (cursor.isClosed()) return null;
		do{
			// Column order must match RowData's constructor: position number, type, separatable,
			// model, three serials, marker, three QR codes, then three statuses. A null QR code
			// was already turned into " " by the SQL.
			RowData row = new RowData(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
					cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9), cursor.getString(10),
					cursor.getInt(11), cursor.getInt(12), cursor.getInt(13));
			list.add(row);
		}while(cursor.moveToNext());
		cursor.close();
		// Closing here is tolerated because the next getReadableDatabase call on the helper
		// reopens the database.
		db.close();
		return list;
	}
	
	/**
	 * Stores one scanned code and its status for one part of one position, then recomputes that
	 * row's status. ismoved chooses attachx, otherwise all_machines.
	 */
	public void setQrCode( boolean ismoved, int positionNo, int qrType, String qrCode, int qrStatus){
		String partName;
		SQLiteDatabase db = getReadableDatabase();
		ContentValues cv = new ContentValues();
        // qrType is the part, QrData.COMP_CELL, COMP_FRAME or COMP_BOARD. Any other value is
        // written to the cell columns.
        switch(qrType){
        case QrData.COMP_CELL:
        	partName = "cell";
        	break;
        case QrData.COMP_FRAME:
        	partName = "frame";
        	break;
        case QrData.COMP_BOARD:
        	partName = "board";
        	break;
        default:
        	partName = "cell";
        }
        cv.put(partName + "_qr", qrCode);
		cv.put(partName + "_qr_status", qrStatus);
        // 移設あるいは再搭載の場合
        if(ismoved) {
	        // The first scan at a destination position has no attachx row yet. One is copied from
	        // all_machines with all three part statuses at -1, so the update below always finds a
	        // row.
	        Cursor cursor = db.rawQuery("select * from attachx where position_no = '" + positionNo + "'", null);
	        // 移設の場合はinsertから（はじめてのQRコードが移設先のもの）
	        if (!cursor.moveToFirst()) {
				db.execSQL("insert into attachx (position_no, cell_id, ps_type, cell_qr_status, frame_qr_status, board_qr_status) select position_no, cell_id, ps_type, -1, -1, -1 from all_machines where position_no = '" + positionNo + "'");
	        }
	        cursor.close();
	        db.update("attachx", cv, "position_no = '" + positionNo + "'", null);
			// Type P needs all three parts: cell, frame and board all 1 gives 1, and any part 2
			// gives 2. With no ELSE, anything else sets status to null. For example, cell 1, frame
			// 1, board -1 gives null, but board 2 gives 2.
			db.execSQL("update attachx set status = case when cell_qr_status = 1 and frame_qr_status = 1 and board_qr_status = 1 then 1 when cell_qr_status = 2 or frame_qr_status = 2 or board_qr_status = 2 then 2 end where position_no = '" + positionNo + "' and upper(ps_type) = 'P'");
			// Type S ignores the frame, so cell 1 and board 1 is enough for status 1.
			db.execSQL("update attachx set status = case when cell_qr_status = 1 and board_qr_status = 1 then 1 when cell_qr_status = 2 or board_qr_status = 2 then 2 end where position_no = '" + positionNo + "' and upper(ps_type) = 'S'");
        }else{
        	 db.update("all_machines", cv, "position_no = '" + positionNo + "'", null);
 			db.execSQL("update all_machines set status = case when cell_qr_status = 1 and frame_qr_status = 1 and board_qr_status = 1 then 1 when cell_qr_status = 2 or frame_qr_status = 2 or board_qr_status = 2 then 2 end where position_no = '" + positionNo + "' and upper(ps_type) = 'P'");
 			db.execSQL("update all_machines set status = case when cell_qr_status = 1 and board_qr_status = 1 then 1 when cell_qr_status = 2 or board_qr_status = 2 then 2 end where position_no = '" + positionNo + "' and upper(ps_type) = 'S'");
        }
	}

	/**
	 * Starts from the platform's external storage path and replaces it with a fixed path on three
	 * specific device models. One of these depends on the OS release.
	 */
	public static String getSdPath(){
		String mainPath = Environment.getExternalStorageDirectory().getPath();
		String retPath = mainPath;
		if (Build.MODEL.equals("N-07D")){
			if (Build.VERSION.RELEASE.equals("4.1.2")){
				retPath = "/storage/sdcard1";
			}else{
				retPath = "/mnt/sdcard/external_sd/";
			}
		}
		if (Build.MODEL.equals("L-05E")){
			retPath = "/storage/external_SD";
		}
		if (Build.MODEL.equals("KYY22")){
			retPath = "/storage/sdcard0";
		}
		return retPath;
	}
	
	/**
	 * Returns the first entry whose lower-cased name starts with "rep-" and ends with ".xml".
	 * listFiles gives no defined order, so with several matches the one returned is not fixed.
	 * Returns null when the directory cannot be listed or nothing matches.
	 */
	public File getSourceFile() {
		String sdPath = getSdPath();
		File dir = new File(sdPath);
		File[] files = dir.listFiles();
		if (files == null) return null;

		for (int i=0; i<files.length; i++){
			File file = files[i];
			String fName = file.getName().toLowerCase();
			if (fName.startsWith("rep-") && fName.endsWith(".xml")){
				return file;
			}
		}
		return null;
	}
	
	/**
	 * True when all_machines holds at least one row. count(*) always yields one row, so
	 * moveToFirst cannot fail here.
	 */
	public boolean isExitsData(){
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur = db.rawQuery("select count(*) from all_machines", null);
		cur.moveToFirst();
		boolean exists = (cur.getInt(0)>0);
		cur.close();
		return exists;
	}
	
	/**
	 * The three deletes run as separate statements with no enclosing transaction.
	 */
	public void clearStorage(){
		SQLiteDatabase db = getReadableDatabase();
		db.execSQL("delete from replacement");
		db.execSQL("delete from all_machines");
		db.execSQL("delete from attachx");
	}

	/**
	 * Parses the whole file into memory first and writes afterwards, so a parse error leaves the
	 * tables untouched. The stream is not closed here. If the file holds several summary elements,
	 * the last one wins. The "option" attribute feeds new_position_no for all_machine elements and
	 * introduction_type for introduction elements.
	 */
	public boolean loadDataFromStorage(FileInputStream fi){
		SQLiteDatabase db = getReadableDatabase();
		String[] inss = null;
		ArrayList<String[]> lista = new ArrayList<>();
		ArrayList<String[]> listb = new ArrayList<>();
		try{
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(fi, "UTF-8");
		
		for (int eventType = xml.next(); eventType!=XmlPullParser.END_DOCUMENT; eventType= xml.next()){
			// The attribute order in ins matches the insert's column list below, with index 8
			// holding the option.
			if ((eventType == XmlPullParser.START_TAG) && ("all_machine".equals(xml.getName()))){
				String[] ins = {
					xml.getAttributeValue("", "positionNo")  //0
					, xml.getAttributeValue("", "cellId")
					, xml.getAttributeValue("", "modelName")
					, xml.getAttributeValue("", "psType")
					, xml.getAttributeValue("", "separatable")
					, xml.getAttributeValue("", "cellSerial")
					, xml.getAttributeValue("", "frameSerial")
					, xml.getAttributeValue("", "boardSerial")
					, xml.getAttributeValue("", "option")   // 8
				};
				lista.add(ins);
			}
			if ((eventType == XmlPullParser.START_TAG) && ("introduction".equals(xml.getName()))){
				String[] ins = {
					xml.getAttributeValue("", "positionNo")  //0
					, xml.getAttributeValue("", "cellId")
					, xml.getAttributeValue("", "modelName")
					, xml.getAttributeValue("", "psType")
					, xml.getAttributeValue("", "separatable")
					, xml.getAttributeValue("", "cellSerial")
					, xml.getAttributeValue("", "frameSerial")
					, xml.getAttributeValue("", "boardSerial")
					, xml.getAttributeValue("", "option")   // 8
				};
				listb.add(ins);
			}
			if ((eventType == XmlPullParser.START_TAG) && ("summary".equals(xml.getName()))){
				String[] ins = {
					xml.getAttributeValue("", "replacementNo")  //0
					, xml.getAttributeValue("", "sectionCode")
					, xml.getAttributeValue("", "sectionName")
					, xml.getAttributeValue("", "openDay")
					, xml.getAttributeValue("", "deliveryDay") //4
				};
				inss = ins;
			}
		}
		}catch (XmlPullParserException e){
			Log.d("loadDatabase", "XmlPullParserException2", e);
			return false;
		}catch (IOException e){
			Log.d("loadDatabase", "XmlPullParserException3", e);
			return false;
		}
		// A file without a summary imports nothing.
		if (inss == null) return false;
		
		// All inserts and status resets are committed together or not at all; a failed insert
		// imports nothing.
		db.beginTransaction();
		try{
		// インポートデータ登録処理
		SQLiteStatement stmt00 = db.compileStatement("insert into replacement values (?, ?, ?, ?, ?);");
		stmt00.bindString(1, inss[0]);
		stmt00.bindString(2, inss[1]);
		stmt00.bindString(3, inss[2]);
		stmt00.bindString(4, inss[3]);
		stmt00.bindString(5, inss[4]);
		stmt00.executeInsert();
		
		SQLiteStatement stmt = db.compileStatement("insert into all_machines (position_no, cell_id, model_name, ps_type, separatable, cell_serial, frame_serial, board_serial, new_position_no) values (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		for (String[] ins : lista){
			// Missing serials and options become "", so for all_machines an absent option stores
			// an empty new_position_no. The queries treat that as a machine outside the
			// replacement.
			if (ins[5]==null) ins[5] = "";
			if (ins[6]==null) ins[6] = "";
			if (ins[7]==null) ins[7] = "";
			if (ins[8]==null) ins[8] = "";

			// position_no is the primary key. If a position repeats, or the tables already hold
			// the same data, the insert throws, and the whole import rolls back and returns false.
			stmt.bindString(1, ins[0]);
			// An element without cellId stores only its position, with every other column null and
			// an empty new_position_no.
			if (ins[1]==null){
				stmt.bindNull(2);
				stmt.bindNull(3);
				stmt.bindNull(4);
				stmt.bindNull(5);
				stmt.bindNull(6);
				stmt.bindNull(7);
				stmt.bindNull(8);
				stmt.bindString(9, "");
			}else{
				stmt.bindString(2, ins[1]);
				stmt.bindString(3, ins[2]);
				stmt.bindString(4, ins[3]);
				stmt.bindString(5, ins[4]);
				stmt.bindString(6, ins[5]);
				stmt.bindString(7, ins[6]);
				stmt.bindString(8, ins[7]);
				if (ins[8] == null) {
					stmt.bindNull(9);
				}else {
					stmt.bindString(9, ins[8]);
				}
			}
			stmt.executeInsert();
		}
		// Rows that belong to the replacement start with every part at -1, meaning awaiting a
		// scan. Other rows keep the default 0. clearRow restores the same split.
		db.execSQL("update all_machines set cell_qr_status = -1, frame_qr_status = -1, board_qr_status = -1 where new_position_no <> ''");
		
		SQLiteStatement stmt2 = db.compileStatement("insert into attachx (position_no, cell_id, model_name, ps_type, separatable, cell_serial, frame_serial, board_serial, introduction_type) values (?, ?, ?, ?, ?, ?, ?, ?, ?);");
		for (String[] ins : listb){
			if (ins[5]==null) ins[5] = "";
			if (ins[6]==null) ins[6] = "";
			if (ins[7]==null) ins[7] = "";
			// Unlike all_machines, an introduction with no option keeps a null introduction_type,
			// which getStatus counts in its "is null" group.
			if (ins[8]==null) ins[8] = null;

			stmt2.bindString(1, ins[0]);
			if (ins[1]==null){
				stmt2.bindNull(2);
				stmt2.bindNull(3);
				stmt2.bindNull(4);
				stmt2.bindNull(5);
				stmt2.bindNull(6);
				stmt2.bindNull(7);
				stmt2.bindNull(8);
				stmt2.bindNull(9);
			}else{
				stmt2.bindString(2, ins[1]);
				stmt2.bindString(3, ins[2]);
				stmt2.bindString(4, ins[3]);
				stmt2.bindString(5, ins[4]);
				stmt2.bindString(6, ins[5]);
				stmt2.bindString(7, ins[6]);
				stmt2.bindString(8, ins[7]);
				if (ins[8] == null) {
					stmt2.bindNull(9);
				}else {
					stmt2.bindString(9, ins[8]);
				}
			}
			stmt2.executeInsert();
		}
		// Every attachx row starts at -1, whatever its introduction_type.
		db.execSQL("update attachx set cell_qr_status = -1, frame_qr_status = -1, board_qr_status = -1");
		
		db.setTransactionSuccessful();
		}catch (SQLException e){
			Log.d("loadDatabase", "SQLException", e);
			return false;
		}finally{
			db.endTransaction();
		}
		return true;
	}
	
	/**
	 * Writes the results next to the source file and returns the full path, or "" on failure. For
	 * example, replacement "123" saved at 14:05:09 gives "RES-123-140509.xml".
	 */
	public String saveDataToStorage(){
		String sdPath = getSdPath();
		String fileName = "";
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
			fileName = sdPath + "/RES-" + getReplacementNo() + "-" + sdf.format(new Date()) + ".xml";
			FileOutputStream fo = new FileOutputStream(fileName, false);
			
			OutputStreamWriter osw = new OutputStreamWriter(fo);
			try {
				// The root element carries the replacement number, section code and open day from
				// the summary row.
				String s = "<result replacementNo=\"" + getReplacementNo() + "\" sectionCode=\"" + getSectionCode() + "\" openDay=\"" + getOpenDay() + "\">" + "\n";
				osw.write(s);
				SQLiteDatabase db = getReadableDatabase();
				// Exports every current machine with at least one scanned code, whatever its
				// status.
				Cursor cursor = db.rawQuery("select position_no, cell_id, cell_qr, frame_qr, board_qr, cell_qr_status, frame_qr_status, board_qr_status from all_machines where cell_qr is not null or frame_qr is not null or board_qr is not null", null);
				cursor.moveToFirst();
				// The count check matters because moveToFirst on an empty result leaves no row,
				// and do/while would read before checking.
				if (cursor.getCount() != 0) {
					do{
						s = "<DetachedMachine positionNo=\"" + cursor.getString(0) + "\" cellId=\"" + cursor.getString(1) + "\" cellQr=\"" + xmlValue(cursor.getString(2)) + "\" frameQr=\"" + xmlValue(cursor.getString(3)) + "\" boardQr=\"" + xmlValue(cursor.getString(4))+ "\" cellQrStatus=\"" + cursor.getString(5)+ "\" frameQrStatus=\"" + cursor.getString(6)+ "\" boardQrStatus=\"" + cursor.getString(7) + "\" />" + "\n";
						osw.write(s);
						Log.d("Main", cursor.getString(0));
					}while(cursor.moveToNext());
			    }
				cursor.close();
				// A null status fails the comparison with 0, so an attachx row whose status
				// evaluated to null in setQrCode is not exported.
				cursor = db.rawQuery("select position_no, cell_id, cell_qr, frame_qr, board_qr, cell_qr_status, frame_qr_status, board_qr_status from attachx where status <> 0", null);
				cursor.moveToFirst();
				if (cursor.getCount() != 0) {
					do{
						s = "<AttachedMachine positionNo=\"" + cursor.getString(0) + "\" cellId=\"" + cursor.getString(1) + "\" cellQr=\"" + xmlValue(cursor.getString(2)) + "\" frameQr=\"" + xmlValue(cursor.getString(3)) + "\" boardQr=\"" + xmlValue(cursor.getString(4))+ "\" cellQrStatus=\"" + cursor.getString(5)+ "\" frameQrStatus=\"" + cursor.getString(6)+ "\" boardQrStatus=\"" + cursor.getString(7) + "\" />" + "\n";
						osw.write(s);
						Log.d("Main", cursor.getString(0));
					}while(cursor.moveToNext());
			    }
				cursor.close();
				db.close();
				s = "</result>" + "\n";
				osw.write(s);
				osw.close();
			} catch (IOException e) {
				Log.d("saveDataToStorage", "IOException", e);
				// The writer is closed on failure too, so the stream does not stay open. Errors
				// from that close are dropped.
				try { osw.close(); } catch (IOException e2) {}
				return "";
			}
			
		} catch (FileNotFoundException e) {
			// An empty string tells the caller the file could not be opened or written.
			return "";
		}
		return fileName;
	}

	/** A value for an XML attribute: quotes, ampersands and angle brackets are escaped. */
	private static String xmlValue(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}
	
	/**
	 * Creates the three tables in one transaction, and a failure is logged and rolls all of them
	 * back. Part statuses default to 0, meaning not expected to be scanned, while -1 is set later
	 * for parts awaiting a scan. In all_machines, board_serial comes before frame_serial, which
	 * affects only "select *" readers such as getDebugMessage.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.beginTransaction();
		try {
			String s;
			s =  "create table replacement(replacement_no text primary key,"
				+" section_code text,"
				+" section_name text,"
				+" open_day text,"
				+" delivery_day text);";
			db.execSQL(s);
			s =  "create table all_machines(position_no text primary key,"
					+" cell_id text,"
					+" model_name text,"
					+" ps_type text,"
					+" separatable text,"
					+" cell_serial text,"
					+" board_serial text,"
					+" frame_serial text,"
					+" new_position_no text,"
					+" cell_qr text,"
					+" board_qr text,"
					+" frame_qr text,"
					+" cell_qr_status int not null default 0,"
					+" board_qr_status int not null default 0,"
					+" frame_qr_status int not null default 0,"
					+" status int default 0"
					+");";
			db.execSQL(s);
			s =  "create table attachx (position_no text primary key,"
					+" cell_id text,"
					+" model_name text,"
					+" ps_type text,"
					+" separatable text,"
					+" cell_serial text,"
					+" board_serial text,"
					+" frame_serial text,"
					+" introduction_type text,"
					+" cell_qr text,"
					+" board_qr text,"
					+" frame_qr text,"
					+" cell_qr_status int not null default 0,"
					+" board_qr_status int not null default 0,"
					+" frame_qr_status int not null default 0,"
					+" status int default 0"
					+");";
			db.execSQL(s);
			
			db.setTransactionSuccessful();     
		} catch(SQLException e) {
			Log.d("Main", "onCreate++", e);
		} finally {
			db.endTransaction();
		}

	}
	/**
	 * Deletes the database file through the Context rather than through this helper.
	 */
	public boolean deleteDatabase(Context context){
		return context.deleteDatabase(DATABASE_FILE_NAME);
	}
	
	/**
	 * Clears all three codes for one position and sets its status to 0. A part status goes back to
	 * -1 only when the row's marker is non-empty; an empty or null marker gives 0. An attachx row
	 * created by setQrCode copies no introduction_type, so its parts reset to 0. Always returns
	 * true.
	 */
	public boolean clearRow(boolean ismoved, int positionNo){
        SQLiteDatabase db = getReadableDatabase();
		//移設あるいは再搭載の場合
		if (ismoved){
			String s = "update attachx set cell_qr = null, frame_qr = null, board_qr = null, cell_qr_status = case when introduction_type <> '' then -1 else 0 end, frame_qr_status = case when introduction_type <> '' then -1 else 0 end, board_qr_status = case when introduction_type <> '' then -1 else 0 end, status = 0 where position_no = '" + positionNo + "'";
			db.execSQL(s);
		}else{
			String s = "update all_machines set cell_qr = null, frame_qr = null, board_qr = null, cell_qr_status = case when new_position_no <> '' then -1 else 0 end, frame_qr_status = case when new_position_no <> '' then -1 else 0 end, board_qr_status = case when new_position_no <> '' then -1 else 0 end, status = 0 where position_no = '" + positionNo + "'";
			db.execSQL(s);
		}
        return true;
	}
	
	/**
	 * No steps: the helper calls this only when the stored version is older than the one passed to
	 * the constructor, which here is 1.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
}
