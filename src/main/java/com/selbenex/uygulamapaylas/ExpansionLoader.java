/*
 * Handles a VIEW intent for an expansion (.obb) file and copies it into a per-package folder under
 * obbDir. catchFile reads the URI's name, size and path into fields and drops names that
 * isExpansionName rejects. Otherwise it asks whether to move the file, and a yes parses the name
 * with parsePath and starts a MoverTask. The task runs moveOBB and copyfile on a background thread
 * and reports copied bytes as progress. Its onPostExecute then shows an exist, copied or fail
 * dialog naming the shared destination field. After a copy the user may delete the source through
 * RemoverTask and removeSource.
 */
package com.selbenex.uygulamapaylas;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.valbeto.TypeFace.TypeFaceHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ExpansionLoader extends Activity {
	/**
	 * Root under which each package gets its own folder. moveOBB builds obbDir/packageName/name
	 * from it and checks that the target stays inside it.
	 */
	static String obbDir="/mnt/sdcard/Android/obb";
    /**
     * Outer-activity reference that the inner task classes and dialog listeners use as their
     * Context.
     */
    Activity act=this;
    /**
     * Kept so startTask can cancel a previous task and the progress dialog's cancel button can
     * reach the running one.
     */
    MoverTask moverTask;
    RemoverTask removerTask;

    /**
     * Set by parsePath from name. packageName picks the destination sub-folder.
     */
    String minOrPatch ;
    String expansionVersion ;
    String packageName ;
    /**
     * Source length in bytes. For content URIs it comes from the provider's SIZE column, or 0 when
     * that column is absent. For file URIs it is File.length, or 0 when the file is missing.
     * copyfile compares it with the target and sets the progress maximum from it.
     */
    long size;
	/**
	 * Stored so onDestroy can dismiss any that are still showing.
	 */
	AlertDialog alertDialogDoYouWantToMove;
	/**
	 * Written by moveOBB on the worker thread and read by MoverTask.onPostExecute to show where
	 * the file went.
	 */
	String destination;
	AlertDialog alertDialogExpansionFileMovedToPath;
	AlertDialog alertDialogExpansionFileAlreadyExist;
	AlertDialog alertDialogCopyExpansionFileFailed;
 	 String path;
 	String host;
    String name;
    String type;
    /**
     * The intent's data URI. copyfile reads from it and removeSource deletes it, whatever the
     * scheme.
     */
    Uri uri;
    /**
     * Any exception while reading the intent, such as a null action, scheme or cursor, ends the
     * activity without showing anything.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
			catchFile();
		} catch (Exception e) {
			finish();
		}
    }
	/**
	 * Fills uri, name, size and path from the intent, then shows the move prompt only for accepted
	 * names.
	 */
	private void catchFile() {
		Intent intent = getIntent();
		String action = intent.getAction();

        // compareTo throws NullPointerException when the intent has no action or scheme. onCreate
        // catches it and finishes.
        if (action.compareTo(Intent.ACTION_VIEW) == 0) {
            String scheme = intent.getScheme();
            ContentResolver resolver = getContentResolver();

            if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
       	     uri = intent.getData();
       	     host = uri.getHost();
             // Name and size come from two separate provider queries over OpenableColumns.
             name = getContentName(resolver, uri);
             size = getContentSize(resolver, uri);
             // Holds the URI string, not a filesystem path. The copy reads through uri instead.
             path= uri.toString();
            type = getContentResolver().getType(uri);
           
            // Only expansion file names are accepted. A content URI without DISPLAY_NAME gives a
            // null name and also finishes the activity.
            if(!isExpansionName(name)){
           		finish();
           		return;
           		 }
            Log.v("tag", "Content intent detected: " + action + " : " +
                    intent.getDataString() + " : " +
                    intent.getType() + " : " + name);

            askMovetoDefaultPath();
           } else if (scheme.compareTo(ContentResolver.SCHEME_FILE) == 0) {
            uri = intent.getData();
                    name = uri.getLastPathSegment();
                   
                     path = uri.getPath();
                     // size keeps its default of 0 when the path is null or no file exists there.
                     if (path != null) {
                         File file = new File(path);
                         if (file.exists()) {
                             size = file.length();
                         }
                     }
                if(!isExpansionName(name)){
                    finish();
                    return;
                }
                askMovetoDefaultPath();
                Log.v("tag", "File intent detected: " + action + " : " +
                        intent.getDataString() + " : " +
                        intent.getType() + " : " + name);
            } else if (scheme.compareTo("http") == 0) {
            } else if (scheme.compareTo("ftp") == 0) {
            }
        }
	}
    /**
     * Returns the last path segment for file URIs, or the TITLE column of the first row for
     * content URIs. It returns null for other schemes and for a null or empty cursor.
     */
    public String getFilename() {

        String filename = null;

        Uri uri = this.getIntent().getData();
        Context context = getApplicationContext();
        String scheme = uri.getScheme();

        if (scheme.equals("file")) {
        	filename = uri.getLastPathSegment();
        }
        else if (scheme.equals("content")) {
            String[] proj = { MediaStore.Audio.AudioColumns.TITLE };
            Cursor cursor = context.getContentResolver().query(uri, proj,
                    null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                int columnIndex = cursor
                        .getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE);
                cursor.moveToFirst();
                filename = cursor.getString(columnIndex);
            }
            if (cursor != null)
                cursor.close();
        }

        return filename;
    }
 
	/**
	 * Reads the stream to its end in 1 KiB chunks and returns all of it as one array. The stream
	 * is left open for the caller to close.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		  // this dynamically extends to take the bytes you read
		  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		  // this is storage overwritten on each iteration with bytes
		  int bufferSize = 1024;
		  byte[] buffer = new byte[bufferSize];

		  // we need to know how may bytes were read to write them to the byteBuffer
		  int len = 0;
		  while ((len = inputStream.read(buffer)) != -1) {
		    byteBuffer.write(buffer, 0, len);
		  }

		  // and then we can return your byte array.
		  return byteBuffer.toByteArray();
		}
	/**
	 * True for names that parsePath can split: at least three dots and the ".obb" extension.
	 */
	private static boolean isExpansionName(String name) {
		// matches() must cover the whole string, so the name needs three dots and must end in
		// lowercase ".obb". "main.12.com.app.obb" passes, while "main.12.obb" and "main.1.a.OBB"
		// fail.
		return name!=null && name.matches(".*\\..*\\..*\\.obb");
	}
	/**
	 * Splits an expansion file name of the form "main.<version>.<package>.obb" into its parts. For
	 * "main.12.com.example.app.obb" this gives minOrPatch "main", expansionVersion "12" and
	 * packageName "com.example.app". catchFile lets through only names that isExpansionName
	 * accepts; with fewer than three dots indexOf would return -1 and substring would throw.
	 */
	private void parsePath(String data) {
		int indexOfFirstPoint=data.indexOf('.');
		minOrPatch=data.substring(0, indexOfFirstPoint);
		// Here expansionVersion briefly holds everything after the first dot, e.g.
		// "12.com.example.app.obb".
		expansionVersion=data.substring(data.indexOf('.')+1,data.length());
		// Everything after the version's dot, e.g. "com.example.app.obb".
		packageName=expansionVersion.substring(expansionVersion.indexOf('.')+1);
		int versionEnd=expansionVersion.indexOf('.');
		// Cuts at the first dot, leaving "12".
		expansionVersion=expansionVersion.substring(0, versionEnd);
		int extensionStart=packageName.lastIndexOf(".");
		// Drops the final ".obb" to leave "com.example.app".
		packageName=packageName.substring(0,extensionStart);
		
		
		
		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Move expansion file to default obb path on Android/Obb
	 */
	private void askMovetoDefaultPath() {
		AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle).
				setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), R.string.doYouWantToMove, act)) ;
	 	 alertDialogBuilder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(),String.format(getResources().getString(R.string.doYouWantToMoveTitle))));
	 	 alertDialogBuilder.setPositiveButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), R.string.yes, act),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				// parsePath must run before startTask because moveOBB builds the destination
				// folder from packageName.
				parsePath(name);
				 	  startTask();
				}
			});
		alertDialogBuilder.setNegativeButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), R.string.no, act),new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Declining ends the activity, and nothing is copied.
			finish();
			
		}
		});
	 	   alertDialogDoYouWantToMove = alertDialogBuilder.create();
	 	   alertDialogDoYouWantToMove.show();
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dialogs still showing when the activity is destroyed would leak their window, so each
		// stored dialog is dismissed.
		if(alertDialogDoYouWantToMove!=null){
			alertDialogDoYouWantToMove.dismiss();
		}
		if(alertDialogExpansionFileMovedToPath!=null){
			alertDialogExpansionFileMovedToPath.dismiss();
		}
		if(alertDialogExpansionFileAlreadyExist!=null){
			alertDialogExpansionFileAlreadyExist.dismiss();
		}
		if(alertDialogCopyExpansionFileFailed!=null){
			alertDialogCopyExpansionFileFailed.dismiss();
		}
	}
	
	/**
	 * Ask source file will be remove
	 */
	private void askRemoveSourceFile() {
		// Yes starts RemoverTask; no ends the activity and leaves the source in place.
		AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle) ;
	 	 alertDialogBuilder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), String.format(getResources().getString(R.string.doYouWantToRemoveSourceFile)))) ;
	 	 alertDialogBuilder.setPositiveButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), R.string.yes, act),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				 	  startRemoveTask();
				}
			});
		alertDialogBuilder.setNegativeButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), R.string.no, act),new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
			
		}
		});

	 	   alertDialogBuilder.create().show();
		
	}
	
	private long getContentSize(ContentResolver resolver, Uri uri) {
		// Takes the length from the first row's SIZE column, or 0 when the provider has no such
		// column. A null cursor throws at moveToFirst, and onCreate's catch turns that into
		// finish.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		cursor.moveToFirst();

		try {
			int sizeId = cursor.getColumnIndex(OpenableColumns.SIZE);
			if (sizeId >= 0) {
				return cursor.getLong(sizeId);
			}

			return 0;
		} finally {
			cursor.close();
		}
	}

	private String getContentName(ContentResolver resolver, Uri uri) {
		// Takes the first row's DISPLAY_NAME, or null when the column is absent. A null name is
		// then rejected by isExpansionName.
		Cursor cursor = resolver.query(uri, null, null, null, null);
		cursor.moveToFirst();

		try {
			int nameId = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			if (nameId >= 0) {
				return cursor.getString(nameId);
			}

			return null;
		} finally {
			cursor.close();
		}
	}

/**
 * Carries the copy outcome from moveOBB and copyfile to onPostExecute. In the code here, e is
 * non-null only for fail results.
 */
class ResultDetail{
	Result result;
	Exception e;
	public Result getResult() {
		return result;
	}
	public void setResult(Result result) {
		this.result = result;
	}
	public Exception getException() {
		return e;
	}
	public void setException(Exception e) {
		this.e = e;
	}
	public ResultDetail(Result result, Exception e) {
		super();
		this.result = result;
		this.e = e;
	}
}
/**
 * copied: the copy loop ended. exist: the target already had the source's length. fail: the path
 * check or the copy threw.
 */
enum Result{
	copied,exist,fail
}
	/**
	 * Start move expansion file

	 */
	private void startTask() {		   

		// A previous mover is cancelled first. It then stops at its next isCancelled check in
		// copyfile instead of writing alongside the new task.
		if(moverTask!=null){ 
			moverTask.cancel(true);
		}
		
			moverTask = new MoverTask();
		 
			moverTask.execute(); 

	}
	/**
	 * Start remove source file
	 */
	private void startRemoveTask() {		   

		// As in startTask, a running remover is cancelled before a new one starts.
		if(removerTask!=null){ 
			removerTask.cancel(true);
		}
		
			removerTask = new RemoverTask();
		 
			removerTask.execute(); 

	}
	/**
	 * Copy expansion file destination path
	 */
	private ResultDetail moveOBB(MoverTask task) {
		 // For name "main.12.com.example.app.obb" the target is
		 // obbDir/com.example.app/main.12.com.example.app.obb.
		 String obbSubPath=obbDir+"/"+packageName;
		 String target=obbSubPath+"/"+name;
		 try {
			 File obbBase=new File(obbDir);
			 // Canonical paths resolve ".." segments and links. A packageName or name that leads
			 // outside obbDir therefore gives a fail result before any folder is made.
			 if(!isWithin(obbBase,new File(obbSubPath)) || !isWithin(obbBase,new File(target))){
				 return new ResultDetail(Result.fail,new IOException("Invalid expansion file name: "+name));
			 }
		 } catch (IOException e) {
			 return new ResultDetail(Result.fail,e);
		 }
		 // obbDir is created before its sub-folder because mkdir makes only one level.
		 CreateFolderIfNotExist(obbDir); 
		 	CreateFolderIfNotExist(obbSubPath);
		 	destination=target; 
		 return copyfile(path,destination, task);
		 
	}
	/**
	 * Comparing against basePath plus a separator stops a sibling such as /mnt/sdcard/Android/obbX
	 * from passing as inside /mnt/sdcard/Android/obb. The base path itself also counts as inside.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath=base.getCanonicalPath();
		String targetPath=target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath+File.separator);
	}
	/**
	 * Remove expansion file on sdcard
	 */
	private boolean removeSource(RemoverTask task){
		// Returns true when the provider reports at least one deleted row, or when a file existed
		// at the URI's path. Any exception leaves it false.
		File file = null;
		boolean deleted=false;
		try{
			file = new File(uri.getPath());
		// A content URI's path names no file here, so its provider deletes it.
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			deleted=getContentResolver().delete(uri, null, null)>0;
		} else if (file.exists()) {
			file.delete();
			deleted=true;
		}
		}catch(Exception e){
			
		}
		return deleted;
	}
	/**
	 * Create new folder if not exist
	 */
	private boolean CreateFolderIfNotExist(String _filepath) {
		// created is true unless File construction or mkdir throws. The boolean that mkdir returns
		// is not read.
		boolean created=false;
		try{
		File file = new File( _filepath);  
		if (!file.exists())   
			file.mkdir();		
		created=true;
		}catch(Exception e){
	    		
	    	}
		return created;
		
	}
	
	 /**
	  * Runs removeSource off the UI thread behind a progress dialog that cannot be cancelled. It
	  * then shows the URI path with an OK button that finishes the activity.
	  */
	 class RemoverTask extends AsyncTask<Integer, Integer,Void>  { 
		 public ProgressDialog prgd;

		 public RemoverTask() { 
		 }

		 
		 @Override 
		 protected void onProgressUpdate(Integer... values) { 
		  super.onProgressUpdate(values);  
		   // values[0] is the amount and values[1] a tag: -1 for the main bar, -2 for the
		   // secondary bar. progress always publishes with -1.
		   if(values[1]==-1)
		   {  
		    prgd.setProgress(values[0]);    
		   }
		   else if(values[1]==-2)
		   {  
		    prgd.setSecondaryProgress(values[0]); 
		   }
		 
		 }
		 
		 public void progress(int progress) {
		   publishProgress(progress,-1);
		 }
		 
		 @Override 
		 protected void onPreExecute() { 
			 
			   prgd=new ProgressDialog(act);
		  prgd.setSecondaryProgress(0);
		  prgd.setProgress(0);
		  prgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		  prgd.setIndeterminate(false);
		  prgd.setCancelable(false);
		  prgd.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.removing))); 
		  prgd.show();
		 } 
		 
		 @Override
		 protected Void doInBackground(Integer... params) {
		  try { 
		    ExpansionLoader.this.removeSource(removerTask);
		  } catch (Exception ex) {
		  }
		  return null;
		 }
		 
		 @Override 
		 protected void onPostExecute(Void result) { 
			 AlertDialog.Builder ad=new AlertDialog.Builder(act,R.style.AppCompatAlertDialogStyle).setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.sourceFileSuccessfullyRemoved)));
		  ad.setCancelable(false);
		  ad.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), uri.getPath()));
		  ad.setPositiveButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), R.string.ok,act),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
					
				}
			});
		  ad.create().show();
		prgd.dismiss();
		  	 
		 
		 } 
		 
		}

	/**
	 * Runs moveOBB on a background thread. prgd is created in onPreExecute and dismissed in
	 * onPostExecute, both on the UI thread.
	 */
	class MoverTask extends AsyncTask<Integer, Integer, ResultDetail> {
		 public ProgressDialog prgd;
		 
		 
		 
		 
		 int JobID; 
		 public MoverTask() { 
		 }
		 
		 @Override 
		 protected void onProgressUpdate(Integer... values) { 
		  super.onProgressUpdate(values); 
		   if(values[1]==-1)
		   { 
		    // Bytes are turned into whole MB to match setMax and the number format, so 5,767,168
		    // bytes show as 5.
		    prgd.setProgress( (int)byteToMB( values[0]) );
		   }
		   else if(values[1]==-2)
		   { 
		    prgd.setSecondaryProgress((int)byteToMB(values[0]));
		   }
		 
		 }
		 
		 public void progress(int progress) {
		   publishProgress(progress,-1);
		 }
		 
		 @Override 
		 protected void onPreExecute() { 
		  prgd=new ProgressDialog(act);
		  prgd.setSecondaryProgress(0);
		  prgd.setProgress(0);
		  prgd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		  prgd.setIndeterminate(false);
		  prgd.setCancelable(false);
		  prgd.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.copying))); 
		  prgd.setButton(DialogInterface.BUTTON_POSITIVE, LocalTypeFaceHelper.getTypefaceString(R.string.cancel_label, act), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling makes copyfile stop after its current chunk.
				moverTask.cancel(true);
				
			}
		});
		  // Both numbers are MB values, the progress first and the maximum second.
		  prgd.setProgressNumberFormat("%1d MB / %2d MB");
		  prgd.show();
		 } 
		 
		 @Override
		 protected ResultDetail doInBackground(Integer... params) {
		  try {
		  		// moverTask is this same instance, since startTask stores it before calling
		  		// execute.
		  		return moveOBB(moverTask);
		  } catch (Exception ex) {
			  Log.d("expansionLoader", ex.getMessage());
		  }
		  return null;
		 }
		 
		 @Override 
		 protected void onPostExecute(ResultDetail result) {
			 // Shows one dialog per Result. OK on exist or fail ends the activity, while OK on
			 // copied offers to remove the source.
			 if(result.getResult()==Result.exist){
				 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act,R.style.AppCompatAlertDialogStyle);
						// set title
						 alertDialogBuilder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.expansionFileAlreadyExist))) ;
						 alertDialogBuilder.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), destination));

								alertDialogBuilder
								.setCancelable(false) 
								.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										finish();
									}
								  });

									// create alert dialog
									 alertDialogExpansionFileAlreadyExist = alertDialogBuilder.create();

									// show it
									 alertDialogExpansionFileAlreadyExist.show();
							 
			 }else 		 if(result.getResult()==Result.copied){

                 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act,R.style.AppCompatAlertDialogStyle);
                 // set title
                 alertDialogBuilder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.expansionFileMovedToPath))) ;
                 alertDialogBuilder.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), destination));

                 alertDialogBuilder
                         .setCancelable(false)
                         .setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog,int id) {
                          		askRemoveSourceFile();

                             }
                         });

                 // create alert dialog
                 alertDialogExpansionFileMovedToPath = alertDialogBuilder.create();

                 // show it
                 alertDialogExpansionFileMovedToPath.show();
			 }else if(result.getResult()==Result.fail){

				 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act,R.style.AppCompatAlertDialogStyle);
				 // set title
				 alertDialogBuilder.setTitle(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), act.getResources().getString(R.string.copyExpansionFileFailed))) ;
				 // getMessage may return null, so an empty message is shown instead.
				 String message=result.getException().getMessage();
				 message=message==null? "":message;
				 alertDialogBuilder.setMessage(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), message));

				 alertDialogBuilder
						 .setCancelable(false)
						 .setPositiveButton(TypeFaceHelper.getSpannableString(ApplicationUtilities.getFont(), R.string.ok, act),new DialogInterface.OnClickListener() {
							 public void onClick(DialogInterface dialog,int id) {
								 act.finish();
							 }
						 });

				 // create alert dialog
				 alertDialogCopyExpansionFileFailed = alertDialogBuilder.create();

				 // show it
				 alertDialogCopyExpansionFileFailed.show();
			 }
			 prgd.dismiss();
		  	 
		 
		 }
		 
		}
	/**
	 * Reads from uri through the content resolver rather than from fromFile, so content and file
	 * URIs follow the same path. The target is written with a FileOutputStream.
	 */
	private ResultDetail copyfile(String fromFile, String toFile, MoverTask task) {
		File inputFile=null;
		File outputFile=null;
		InputStream in=null;
		OutputStream out=null;
		try {
			inputFile = new File(fromFile);
			outputFile = new File(toFile);
			// A target of the same length is reported as already present without comparing
			// contents, and nothing is copied. The source length is size, since a content URI
			// names no file here.
			if(outputFile.exists() && outputFile.length()==size){
				return new ResultDetail(Result.exist,null);	
			}else{
			// The maximum is in MB, so a 157,286,400-byte source gives 150.
			task.prgd.setMax((int)byteToMB(size));   
			in = getContentResolver().openInputStream(uri);
			out = new FileOutputStream(outputFile);

			byte[] buf = new byte[1024];
			int len;
			double copiedSize=0;
			while ((len = in.read(buf)) > 0) { 
				out.write(buf, 0, len);
				copiedSize+=len;
				
				// copiedSize counts bytes and is published after every chunk of up to 1 KiB.
				// onProgressUpdate converts it to MB.
				task.progress((int)copiedSize);
				// On cancel the partial target is deleted and the loop stops. AsyncTask then calls
				// onCancelled rather than onPostExecute, so the finish below closes the activity
				// in place of a result dialog.
				if(task.isCancelled()){
					outputFile.delete();
					break;
				}
			}
			in.close();
			out.close();
			System.out.println("File copied.");
			if(task.isCancelled()){
				finish();
			}
			return new ResultDetail(Result.copied,null);	
			}
		} catch (FileNotFoundException ex) {
			System.out.println(ex.getMessage() + " in the specified directory.");
		return new ResultDetail(Result.fail,ex);	 
		}catch(IOException ex){
			System.out.println(ex.getMessage());
			return new ResultDetail(Result.fail,ex);
		}
		 catch(Exception ex){
			 System.out.println(ex.getMessage());
			 return new ResultDetail(Result.fail,ex);			 
		 }
		finally {
			// A read or write that throws skips the closes above, so the streams are closed here.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Integer division by 1,048,576 rounds down, so 3,145,727 bytes give 2.
	 */
	public long byteToMB(long l) {
		return l/(1024*1024);
	}
}
