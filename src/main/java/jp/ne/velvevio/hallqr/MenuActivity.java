/*
 * Shows the state of the data held by DataFactory and runs its load, delete and export actions,
 * and opens MainActivity from the OK button. onCreate builds the shared factory, and onStart
 * either asks for the storage permission or fills the screen through refreshStatus. Load first
 * checks that storage is not shared with a PC and that a source file exists. If data is already
 * stored, it asks for a confirmation code before clearing it, and then loadDataFile imports the
 * file and deletes it. Export writes a result file through its own DataFactory and has the media
 * scanner index the returned path.
 */
package jp.ne.velvevio.hallqr;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.PermissionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * メニュー
 */
public class MenuActivity extends AppCompatActivity {

    /** データの処理を行うオブジェクト */
	private DataFactory factory;
	
	/**
	 * コンストラクタ
	 */
	public MenuActivity() {
		super();
	}
	

    /**
     * Activityが最初に生成されたときに呼び出される。
     * @param savedInstanceState 保存されたデータ
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        // ver stays empty when the package lookup fails, so the title is then left as it was.
        String ver = "";
        try {
          ver = "["
              + getPackageManager().getPackageInfo(
                  "jp.ne.velvevio.hallqr", PackageManager.GET_META_DATA).versionName
              + "]";
        } catch (PackageManager.NameNotFoundException e) {
        }

        setTitle(getTitle() + ver);
        
        // This single factory is used by refreshStatus and the load flow, while delete and export
        // each build a separate DataFactory.
        this.factory = new DataFactory(getApplicationContext());
    }
    
    /** 開始処理です（Activity側がvisibleな状態） */
	@Override
	protected void onStart() {
		super.onStart();
        // Without the permission the status views stay unfilled, and only a later onStart that
        // finds the permission fills them.
        if (!hasWriteExternalStorage()) {
            showMessageWithNoWriteExternalStorage();
        } else {
            refreshStatus();
        }
	}

	/**
	 * ステータスを表示するTextViewに状態を登録します。
	 */
	private void refreshStatus(){
		TextView view = findViewById(R.id.ua1);
		view.setText(this.factory.getReplacementNo());
		
		view = findViewById(R.id.ub1);
		view.setText(this.factory.getSectionName());
		
		view = findViewById(R.id.uc1);
		view.setText(this.factory.getOpenDay());
		
		view = findViewById(R.id.ud1);
		view.setText(this.factory.getDeliveryDay());

		// Column i of the cursor's current row goes to view i, and the 18 views are six rows of
		// a/b/c cells, so getStatus must return a cursor already on a row with at least 18
		// columns. A null cursor blanks all 18 views.
		Cursor status = this.factory.getStatus();
		int viewIds[] = {R.id.a1, R.id.b1, R.id.c1,
						 R.id.a2, R.id.b2, R.id.c2,
						 R.id.a3, R.id.b3, R.id.c3,
						 R.id.a4, R.id.b4, R.id.c4,
						 R.id.a5, R.id.b5, R.id.c5,
						 R.id.a6, R.id.b6, R.id.c6,
						 };
		for(int i=0; i<viewIds.length; i++){
			view = findViewById(viewIds[i]);
			view.setText(status != null ? status.getString(i) : "");
		}
		if (status != null) status.close();
	}
	
	/**
     * 「ロード」ボタンが押された時の処理。
     * @param v View
     */
    public void onClickLoadButton(View v){

		// MEDIA_SHARED means the storage is mounted to a PC over USB, so the source file cannot be
		// read and the load stops with a long toast.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)){
			Toast toast = Toast.makeText(getApplicationContext(),
					"SD\u30ab\u30fc\u30c9\u304cPC\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u3059\u3002\n\u63a5\u7d9a\u3092\u89e3\u9664\u3057\u3066\u304f\u3060\u3055\u3044\u3002", Toast.LENGTH_LONG);
			toast.show();
			return;
		}

		final File sourceFile = this.factory.getSourceFile();
		if(sourceFile == null){
			Toast toast = Toast.makeText(getApplicationContext(),
					"\u5165\u66ff\u4e88\u5b9a\u30d5\u30a1\u30a4\u30eb\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		
		//既存のデータがある場合は確認ダイアログを出す
		if(this.factory.isExitsData()){
			
			//確認コード入力欄
			final EditText passwdText = new EditText(this);
			passwdText.setMaxLines(1);
			passwdText.setInputType(InputType.TYPE_CLASS_NUMBER);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("\u5168\u3066\u306e\u30c7\u30fc\u30bf\u3092\u524a\u9664\u3057\u307e\u3059\u3002");
			builder.setMessage("\u672c\u5f53\u306b\u524a\u9664\u3057\u307e\u3059\u304b\uff1f\n\u524a\u9664\u3059\u308b\u5834\u5408\u306f\u3001\u300c1234\u300d\u3092\u5165\u529b\u3057\u3066OK\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
			builder.setView(passwdText);
			builder.setPositiveButton("OK", (dialog, which) -> {
					// Only the exact text "1234" clears storage, refreshes the screen and then
					// opens the import dialog. Any other input, or cancelling, closes the dialog
					// with nothing changed.
					if(passwdText.getText().toString().equalsIgnoreCase("1234")){
						MenuActivity.this.factory.clearStorage();
						MenuActivity.this.refreshStatus();
						loadDataFile(sourceFile);
					}
			});
			builder.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb",(dialog, which) -> {
			});
			builder.setCancelable(true);
			builder.create().show();
			
			return;
		}
		
		// With no stored data, the flow goes straight to the import confirmation with no code
		// needed.
		loadDataFile(sourceFile);
		
	}
	
	/**
	 * 入替予定ファイルの内部データ取り込み
	 * @param sourceFile 内部データにするXMLファイル定義
	 */
	private void loadDataFile(final File sourceFile){

		// ダイアログ表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(sourceFile.getName() + "\u3092\u53d6\u308a\u8fbc\u307f\u307e\u3059\u304b\uff1f\n\u53d6\u308a\u8fbc\u307f\u5f8c\u3001\u5165\u66ff\u4e88\u5b9a\u30d5\u30a1\u30a4\u30eb\u306f\u524a\u9664\u3055\u308c\u307e\u3059\u3002");
		// The source file is deleted only after loadDataFromStorage reports that it imported it.
		builder.setPositiveButton("OK",(dialog, which) -> {
			try {
				// The FileInputStream constructor throws FileNotFoundException when the file is
				// gone, and a false import result is turned into the same exception. Both cases
				// therefore share the one toast and skip the delete.
				if (!MenuActivity.this.factory.loadDataFromStorage(new FileInputStream(sourceFile))) throw new FileNotFoundException();
				sourceFile.delete();
				String filePath[] = {sourceFile.getPath()};
				String mimeType[] = { "text/xml" };
				// The deleted path is passed to the media scanner as text/xml with no completion
				// callback.
				MediaScannerConnection.scanFile(getApplicationContext(), filePath, mimeType, null);
			} catch (FileNotFoundException e1) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"\u5165\u66ff\u8a08\u753b\u30d5\u30a1\u30a4\u30eb\u304c\u3042\u308a\u307e\u305b\u3093\u3002", Toast.LENGTH_SHORT);
				toast.show();
			}
			// The screen is refreshed whether the import succeeded or failed.
			refreshStatus();
		});					 // ボタン1の表示
		builder.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb",(dialog, which) -> {
          });                             // ボタン2の表示
		builder.setCancelable(true);
		builder.create().show();
		
	}
	
    /**
     * 「OK」ボタンが押された時の処理。
     * @param v View
     */
    public void onClickOkButton(View v){
        // finish is not called, so this activity stays under MainActivity on the back stack.
        startActivity(new Intent(this, MainActivity.class));
    }

    /**
     * 「データ削除」ボタンが押された時の処理。
     * @param v View
     */
    public void onClickDeleteButton(View v){
    	DataFactory df = new DataFactory(getApplicationContext());
    	// The field's open connection is closed, so the status and a later load use the new file.
    	this.factory.close();
		// The toast, the one-second pause and the refresh happen only when deleteDatabase returns
		// true, and a failed delete changes nothing on screen.
		if(df.deleteDatabase(getApplicationContext())){
			Toast toast = Toast.makeText(getApplicationContext(), "\u524a\u9664\u3057\u307e\u3057\u305f\u3002", Toast.LENGTH_SHORT);
		    toast.show();
		    try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }
			this.refreshStatus();
		}
    }
    
    /**
     * 「出力」ボタンが押された時の処理。
     * @param v View
     */
    public void onClickExportButton(View v){
    	// This is the same shared-storage guard as the load button.
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED)){
    		Toast toast = Toast.makeText(getApplicationContext(), "SD\u30ab\u30fc\u30c9\u304cPC\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u3059\u3002\n\u63a5\u7d9a\u3092\u89e3\u9664\u3057\u3066\u304f\u3060\u3055\u3044\u3002", Toast.LENGTH_LONG);
    		toast.show();
    		return;
    	}
    	// ダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("\u7d50\u679c\u30d5\u30a1\u30a4\u30eb\u3092\u51fa\u529b\u3057\u307e\u3059\u304b\u3002");
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	try {
            		
            		DataFactory df = new DataFactory(getApplicationContext());
            		String result = df.saveDataToStorage();
            		// saveDataToStorage returns the path of the written file, which is scanned so
            		// it shows up in the media store, or "" when the file could not be opened.
            		if (result.equals("")) throw new FileNotFoundException();
            		String filePath[] = {result};
            		String mimeType[] = { "text/xml" };
        			MediaScannerConnection.scanFile(getApplicationContext(), filePath, mimeType, new MediaScannerConnection.OnScanCompletedListener() {
    					@Override
    					public void onScanCompleted(String path, Uri uri) {
    					}
    				});

				} catch (Exception e) {
					Toast toast = Toast.makeText(getApplicationContext(), "\u30d5\u30a1\u30a4\u30eb\u306e\u4f5c\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002", Toast.LENGTH_SHORT);
					toast.show();
				}
            	// The status is refreshed after both success and failure.
            	MenuActivity.this.refreshStatus();
            }
        });                                     // ボタン1の表示
        builder.setNegativeButton("\u30ad\u30e3\u30f3\u30bb\u30eb",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });                                     // ボタン2の表示
        builder.setCancelable(true);
        builder.create().show();
    }
    
	/** 停止処理です。 */
	@Override
	protected void onStop() {
		super.onStop();
	}

    /** 非表示状態から表示状態に戻るとき */
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}
    private boolean hasWriteExternalStorage() {
        // Below API 23 permissions are granted at install time, so the check passes without asking
        // PermissionChecker.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PermissionChecker.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PermissionChecker.PERMISSION_GRANTED;
    }

    private void showMessageWithNoWriteExternalStorage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the user must either request the permission or close
        // the activity.
        builder.setCancelable(false);
        builder.setMessage("\u3053\u306e\u30a2\u30d7\u30ea\u306b\u30b9\u30c8\u30ec\u30fc\u30b8\u306e\u8aad\u307f\u53d6\u308a\u6a29\u9650\u3092\u4ed8\u4e0e\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
        builder.setPositiveButton(
            "\u540c\u610f\u3059\u308b",
            new DialogInterface.OnClickListener() {
                @SuppressLint("NewApi")
                public void onClick(DialogInterface dialog, int which) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The request uses code 1, and the guard keeps the call from running on
                        // API levels that lack requestPermissions.
                        requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                    }
                }
            });
        builder.setNegativeButton(
            "\u7d42\u4e86\u3059\u308b",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        builder.create().show();
    }
}
