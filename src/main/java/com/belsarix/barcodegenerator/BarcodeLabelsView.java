/*
 * Shows a scrollable page preview holding a grid of BarcodeLabel objects, lets the user tap a
 * label to edit it through LabelDialog, and exports the same page to a PDF file. layoutLabels
 * computes label bounds from the drawing rectangle, drawLabels paints them shifted by scrollY, and
 * labelIndexAt maps touches back to labels with the same page-bottom cut-off. Export sets the
 * exporting flag so getDrawingRect reports a fixed 595 by 842 area, lays out and draws into a
 * PdfDocument page, then lays out again for the screen. Drags set scrollY directly, while flings
 * run a Scroller stepped by a Timer thread, and onTouchEvent, updateScroll and writePdf share the
 * view's lock.
 */
package com.belsarix.barcodegenerator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Scroller;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belsarix.scanginebarcodesdk.ScrollHandle;
import com.belsarix.scanginebarcodesdk.ScrollableList;
import com.belsarix.scanginebarcodesdk.TouchItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class BarcodeLabelsView extends View implements LabelDialog.LabelListener,ScrollableList.ScrollListener,TouchItem.StateListener {
	/**
	 * Built with 5, the same value onTouchItemSelected checks before toggling optionsMenu;
	 * layoutLabels places it in the top-right corner.
	 */
	protected ScrollHandle menu=new ScrollHandle(5);
	/**
	 * List of the export, layout and clear actions, drawn and given touches only while menuOpen is
	 * true.
	 */
	protected ScrollableList optionsMenu=new ScrollableList(this);
	protected boolean menuOpen=false;
	/**
	 * Area the labels are laid out and drawn in: the view's own drawing rectangle on screen, or
	 * the fixed page rectangle from getDrawingRect while exporting.
	 */
	protected Rect drawingRect=new Rect();
	protected float scale=1;
	protected Paint paint=new Paint();
	/**
	 * Scratch rectangle reused by layout, drawing and menu placement; its contents only mean
	 * something right after the step that set them.
	 */
	protected Rect tempRect=new Rect();
	protected BarcodeLabel templ=new BarcodeLabel();
	/**
	 * Created once with LABELS_COUNT entries, and saved and restored slot by slot under
	 * index-suffixed preference keys.
	 */
	private BarcodeLabel[] labels=null;
	private  final int LABELS_COUNT = 5*6;
	private float labelWidth=10;
	private float labelHeight=10;
	/**
	 * Label under the finger since ACTION_DOWN, or -1; it is drawn with a green overlay and must
	 * match the label under ACTION_UP for a tap.
	 */
	private int pressedIndex=-1;
	/**
	 * Label whose edit dialog was opened, or -1; onLabelSaved writes into this slot.
	 */
	private int selectedIndex=-1;
	/**
	 * Values of the most recent save, used to prefill the dialog when an empty label is opened.
	 */
	private String lastName=null;
	private String lastPrice=null;
	private String lastBarcode=null;
	private int lastType=0;
	private int lastColor=Color.WHITE;
	/**
	 * Size of the PDF page, set by setPageBounds before each export.
	 */
	private Rect pageRect=new Rect();
	protected int marginX=3;
	protected int marginY=3;
	protected int padding=2;
	/**
	 * True only inside writePdf; it switches getDrawingRect, layoutLabels and drawLabels to page
	 * mode.
	 */
	private boolean exporting=false;
	/**
	 * Fixed export page size in points, also used by getDrawingRect while exporting.
	 */
	private static final int TARGET_WIDTH=595;
	private static final int TARGET_HEIGHT=842;
	private PdfTarget exportTarget=null;
	private PdfExportListener exportListener=null;
	protected WeakReference<Activity> activityRef=null;
	/**
	 * Page size in pixels after layoutLabels; on screen the height is derived from the width, not
	 * from the view height.
	 */
	private int pageHeight=0;
	private int pageWidth=0;
	/**
	 * Grey margin above the page on screen, zero when exporting.
	 */
	private int topOffset=0;
	/**
	 * Extra vertical shift that centres a short page in a tall view.
	 */
	private int gridOffset=0;

	/**
	 * Scroll offset in pixels, kept between 0 and maxScrollY by setLabelScrollY.
	 */
	protected int scrollY=0;
	protected int maxScrollY=0;
	protected VelocityTracker velocityTracker=null;
	protected Scroller scroller=null;
	protected boolean dragging=false;
	protected int touchSlop=20;
	/**
	 * scrollY at ACTION_DOWN; a drag sets scrollY relative to it.
	 */
	protected int flingStartY=0;
	/**
	 * Cap for VelocityTracker in pixels per second; set() makes it 3, and each screen layout
	 * raises it to four view heights.
	 */
	protected float maxVelocity=10;
	/**
	 * Latest drag velocity with its sign flipped to match scrollY, handed to the Scroller by
	 * startFling.
	 */
	protected int velocity=0;

	/**
	 * Action ids registered in initMenu and dispatched by onItemSelected.
	 */
	public static final int ACTION_EXPORT_PDF=102;
	public static final int ACTION_TOGGLE_LAYOUT=104;
	public static final int ACTION_CLEAR=103;

	/**
	 * Hooks for the host: canExport can veto an export, and getAuthority supplies the FileProvider
	 * authority used when opening the PDF.
	 */
	public interface PdfExportListener{
		String getAuthority();
		boolean canExport();
	}

	public BarcodeLabelsView(final Context context) {
		super(context);
		set(context);
	}

	public BarcodeLabelsView(final Context context,final AttributeSet attrs) {
		super(context,attrs);
		set(context);
	}

	public BarcodeLabelsView(final Context context,final AttributeSet attrs,final int style) {
		super(context,attrs,style);
		set(context);
	}

	/**
	 * Starts the given page number with the size held in pageRect, so setPageBounds must run
	 * first.
	 */
	private PdfDocument.Page startPdfPage(final PdfDocument doc,final int page){
		final PdfDocument.PageInfo info=new PdfDocument.PageInfo.Builder(pageRect.width(), pageRect.height(), page).create();
		return doc.startPage(info);
	}

	/**
	 * Creates or replaces name in the app's external files directory and returns a stream to it,
	 * or null when storage is not mounted, the directory is unavailable or any step throws.
	 * target.path is recorded before the file is created, so it can hold a path even when null is
	 * returned.
	 */
	private OutputStream openExportStream(final String name,final PdfTarget target)
	{
		OutputStream out=null;
		try{
			final String storageState=Environment.getExternalStorageState();
			if(!Environment.MEDIA_MOUNTED.equals(storageState)){return null;}
			File dir=getContext().getExternalFilesDir(null);
			if(dir==null){return null;}
			final String dirPath=dir.getAbsolutePath();
			dir=new File(dirPath);
			final String fileName=dirPath+"/"+name;
			final File file=new File(fileName);
			if(null!=target){target.path=fileName;}
			// An existing file is deleted so each export starts from an empty file.
			if(file.exists()){file.delete();}
			file.createNewFile();
			out=new FileOutputStream(file);
		}catch(final Throwable t){}
		return out;
	}

	private void initMenu(final Context context){
		try{
			optionsMenu.init(context);
			optionsMenu.clear();
			// The ids given here are the values onItemSelected switches on.
			optionsMenu.addItem("Export to PDF",ACTION_EXPORT_PDF);
			optionsMenu.addItem("Change layout",ACTION_TOGGLE_LAYOUT);
			optionsMenu.addItem("Clear",ACTION_CLEAR);
		}
		catch(final Throwable t){
			t.printStackTrace();
		}
	}

	private void drawPdfPage(final PdfDocument doc){
		try{
			getDrawingRect(drawingRect);
			// drawingRect was just refreshed to the fixed export area, and the page takes its size
			// from pageRect.
			final PdfDocument.Page page=startPdfPage(doc,0);
			drawLabels(page.getCanvas());
			doc.finishPage(page);
		}
		catch(final Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Returns false when context is null, no PdfTarget was created, or the target is not ready;
	 * otherwise returns writePdf's result.
	 */
	private boolean exportPdf(final Context context){
		if(null==context){return false;}
		final PdfTarget target=exportTarget;
		if(null==target){return false;}
		if(target.isReady()==false){return false;}
		final boolean ret=writePdf(exportTarget);
		System.gc();
		return ret;
	}

	private String getPdfFileName(){
		return "labels.pdf";
	}

	private void setPageBounds(){
		pageRect.set(0,0,TARGET_WIDTH,TARGET_HEIGHT);
	}

	/**
	 * Each slot gets its own cleared label, so drawLabels and restoreLabels, which do not check
	 * for null, can use every slot.
	 */
	private void createLabels(){
		labels=new BarcodeLabel[LABELS_COUNT];
		final int length=labels.length;
		for(int i=0;i<length;i++){
			final BarcodeLabel lb=new BarcodeLabel();
			lb.clear();
			labels[i]=lb;
		}
	}

	/**
	 * Clears each label's content in place and schedules a redraw; the array and its size stay the
	 * same.
	 */
	private void resetLabels(){
		final int length=labels.length;
		for(int i=0;i<length;i++){
			final BarcodeLabel lb=labels[i];
			if(null!=lb){lb.clear();}
		}
		postInvalidate();
	}

	class ScrollTask extends TimerTask {
		@Override
		public void run(){
			// Catching here keeps an exception from ending the Timer's thread, which a throwing
			// task would otherwise do.
			try{updateScroll();}
			catch(final Throwable t){}
		}
	};
	/**
	 * Non-null from startScrolling until stopScrolling cancels it.
	 */
	private Timer scrollTimer=null;

	/**
	 * Replaces any running timer with a daemon Timer that calls updateScroll at once and then
	 * every 15 ms until stopScrolling cancels it.
	 */
	private void startScrolling(){
		stopScrolling();
		scrollTimer=new Timer(true);
		final ScrollTask st=new ScrollTask();
		final int delay=15;
		scrollTimer.schedule(st,0,delay);
	}

	/**
	 * Does nothing when no timer is running; otherwise cancels it and drops its pending tasks.
	 */
	private void stopScrolling(){
		if(null==scrollTimer){return;}
		scrollTimer.cancel();
		scrollTimer.purge();
		scrollTimer=null;
	}

	/**
	 * Shared by every constructor. touchSlop becomes ptToPx(8), which is 17 px at scale 1 (8 × 160
	 * / 72 = 17.8, truncated).
	 */
	private void set(final Context context){
		touchSlop=(int)ptToPx(8);
		maxVelocity=3;
		scroller=new Scroller(context);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		createLabels();
		menu.setText("Menu");
		menu.setListener(this);
		initMenu(context);
		// If PdfTarget cannot be built, exportTarget stays null and exportPdf later returns false.
		try{exportTarget=new PdfTarget();}catch(final Throwable t){
			exportTarget=null;
		}
	}

	/**
	 * Converts points to pixels at 160 pixels per inch times scale, e.g. 72 pt gives 160 px at
	 * scale 1.
	 */
	protected float ptToPx(final float pt){
		return pt*160f/POINTS_PER_INCH*scale;
	}
	private static final float POINTS_PER_INCH=72f;

	@Override
	public void onInvalidate(){
		postInvalidate();
	}

	@Override
	public void onItemClicked(final int index){}

	/**
	 * Reads COUNT and the per-index keys written by saveLabels back into the existing labels;
	 * missing keys give null texts, type 0 and white. A stored COUNT above the array length ends
	 * the loop through the caught exception, leaving the earlier labels restored.
	 */
	public void restoreLabels(final Activity act){
		if(null==act){return;}
		try{
			final SharedPreferences pref = act.getPreferences(Activity.MODE_PRIVATE);
			final int count=pref.getInt("COUNT", 0);
			for(int i=0;i<count;i++){
				final BarcodeLabel lb=labels[i];
				lb.setTopText(pref.getString("NAME"+i,null));
				lb.setBottomText(pref.getString("PRICE"+i,null));
				final String barcode=pref.getString("BARCODE"+i,null);
				final int barcodeType=pref.getInt("TYPE"+i,0);
				lb.setBarcode(barcode,barcodeType);
				final int color=pref.getInt("COLOR"+i,Color.WHITE);
				lb.setColor(color);
			}
		}catch(final Throwable t){}
	}

	/**
	 * pageBottom is the page bottom on screen. When not exporting, the gaps above and below the page
	 * are painted grey.
	 */
	protected void drawLabels(final Canvas canvas){
		final Rect rect=drawingRect;
		// Bottom edge of the page in view coordinates after scrolling.
		final int pageBottom=rect.top+topOffset+pageHeight+gridOffset-scrollY;
		if(false==exporting){
			if(scrollY<topOffset){
				final Rect tr=tempRect;
				tr.left=rect.left;
				tr.right=rect.right;
				tr.top=rect.top;
				// Band height covers the top margin plus the centring offset, minus whatever has
				// scrolled away.
				tr.bottom=tr.top+(topOffset+gridOffset-scrollY);
				paint.setColor(0xFF5E5E5E);
				canvas.drawRect(tr,paint);
			}
			if(pageBottom<rect.bottom){
				final Rect tr=tempRect;
				tr.left=rect.left;
				tr.right=rect.right;
				tr.top=pageBottom;
				tr.bottom=rect.bottom;
				paint.setColor(0xFF5E5E5E);
				canvas.drawRect(tr,paint);
			}
		}
		final int width=drawingRect.width();
		final int height=drawingRect.height();
		// Shadows the padding field with the same width/80 value layoutLabels uses, so grid lines
		// meet the label edges.
		final int padding=width/80;
		final BarcodeLabel[] array=labels;
		final int length=array.length;
		// Labels whose unscrolled bottom lies past this line are off the page; in a 505 px wide
		// view both layouts keep 12 of the 30 labels on it.
		final int unscrolledPageBottom=drawingRect.top+topOffset+pageHeight+gridOffset;
		for(int i=0;i<length;i++){
			final BarcodeLabel lb=array[i];
			if(lb.getBottom()>unscrolledPageBottom){continue;}
			lb.draw(canvas,scrollY);
			if(pressedIndex==i){
				tempRect.set(lb.getBounds());
				tempRect.top-=scrollY;
				tempRect.bottom-=scrollY;
				// A translucent overlay marks the pressed label, shifted by scrollY like the label
				// itself.
				paint.setColor(0x8800FA00);
				canvas.drawRect(tempRect,paint);
			}
		}
		{
			paint.setColor(0x44000000);
			paint.setStrokeWidth(1f);
			// Horizontal lines start at the first label row and repeat every labelHeight to the
			// bottom of the drawing area, while vertical lines every labelWidth stop at
			// pageBottom.
			float yf=drawingRect.top+padding+topOffset+gridOffset-scrollY;
			while(yf<(drawingRect.top+height)){
				canvas.drawLine(drawingRect.left,yf,drawingRect.right,yf,paint);
				yf+=labelHeight;
			}
			float xf=drawingRect.left+padding;
			while(xf<(drawingRect.left+width)){
				canvas.drawLine(xf,drawingRect.top+topOffset+gridOffset-scrollY,xf,pageBottom,paint);
				xf+=labelWidth;
			}
		}
	}

	public void showToast(final String msg){
		try{Toast.makeText(getContext(),msg,Toast.LENGTH_LONG).show();}catch(final Throwable t){}
	}

	/**
	 * Writes the dialog's result into the selected label and remembers it for editSelectedLabel;
	 * an out-of-range selectedIndex drops the result.
	 */
	@Override
	public void onLabelSaved(final String name,final String price,final String barcode,final int barcodeType,final int color){
		try{
			if(selectedIndex<0){return;}
			if(labels.length<=selectedIndex){return;}
			final BarcodeLabel lb=labels[selectedIndex];
			lb.setTopText(name);
			lb.setBottomText(price);
			lb.setBarcode(barcode,barcodeType);
			lb.setColor(color);
			lastName=name;
			lastPrice=price;
			lastBarcode=barcode;
			lastType=barcodeType;
			lastColor=color;
			postInvalidate();
		}catch(final Throwable t){
		}
	}

	/**
	 * Acts only while the menu is open: an ACTION_DOWN outside the list's content closes it and
	 * consumes the touch, and every other event is passed on.
	 */
	protected boolean handleMenuTouch(final MotionEvent event){
		if(menuOpen==false){return false;}
		final int action=event.getActionMasked();
		switch(action){
			case MotionEvent.ACTION_DOWN:{
				final int x=(int)event.getX();
				final int y=(int)event.getY();
				if(false==optionsMenu.isInContent(x,y)){
					hideMenu();
					return true;
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Holds the view's lock, so updateScroll and onTouchEvent cannot run during the export.
	 */
	public synchronized boolean writePdf(final PdfTarget target){
		if(null==target){return false;}
		boolean ret=false;
		try{
			exporting=true;
			// Scroll and selection are reset so the page is drawn from the top without a pressed
			// overlay; scrollY is not restored afterwards.
			scrollY=0;
			pressedIndex=-1;
			selectedIndex=-1;
			final PdfDocument doc=new PdfDocument();
			// setPageBounds must come before drawPdfPage, which sizes the page from pageRect.
			setPageBounds();
			layoutLabels();
			drawPdfPage(doc);
			final OutputStream out=openExportStream(getPdfFileName(),target);
			// The finally block still restores screen mode on this early return.
			if((null==out)){
				doc.close();
				return false;
			}
			// A failed write to the file is an error, not an export.
			boolean written=true;
			try{
				doc.writeTo(out);
			}catch(final IOException t){written=false;}
			catch(final Throwable t){}
			doc.close();
			out.close();
			ret=written;
		}
		catch(final Throwable t){
			t.printStackTrace();
		}
		finally{
			// Restores screen mode and lays out again from the real view size, replacing the
			// page-sized bounds.
			exporting=false;
			layoutLabels();
			postInvalidate();
		}
		return ret;
	}

	public Activity getActivity(){
		if(null==activityRef){return null;}
		return activityRef.get();
	}

	/**
	 * Closes the menu, then runs the action whose id was registered in initMenu; unknown ids do
	 * nothing.
	 */
	@Override
	public void onItemSelected(final int action){
		try{
			hideMenu();
			System.gc();
			switch(action){
				case ACTION_EXPORT_PDF:{exportAndOpenPdf();}break;
				case ACTION_TOGGLE_LAYOUT:{toggleLayout();}break;
				case ACTION_CLEAR:{resetLabels();}break;
				default:break;
			}
		}
		catch(final Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Stores every label under COUNT plus NAME, PRICE, BARCODE, TYPE and COLOR keys suffixed with
	 * the index; commit writes synchronously, and restoreLabels must read the same keys.
	 */
	public void saveLabels(final Activity act){
		if(null==act){return;}
		try{
			final SharedPreferences prefs = act.getPreferences(Activity.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			final int length=labels.length;
			editor.putInt("COUNT",length);
			for(int i=0;i<length;i++){
				final BarcodeLabel lb=labels[i];
				editor.putString("NAME"+i,lb.getTopText());
				editor.putString("PRICE"+i,lb.getBottomText());
				editor.putString("BARCODE"+i,lb.getBarcode());
				editor.putInt("TYPE"+i,lb.getBarcodeType());
				editor.putInt("COLOR"+i,lb.getColor());
			}
			editor.commit();
		}catch(final Throwable t){}
	}

	protected void drawBackground(final Canvas canvas){
		paint.setColor(0xFF5E5E5E);
		canvas.drawRect(drawingRect,paint);
	}

	/**
	 * Asks the media scanner to index the exported file; a null name does nothing.
	 */
	public void scanFile(final String fileName){
		if(null==fileName){return;}
		try{
			final String[] pathArr=new String[1];
			pathArr[0]=fileName;
			MediaScannerConnection.scanFile(getContext(), pathArr, null, null);
		}
		catch(final Throwable t){
			t.printStackTrace();
		}
	}

	/**
	 * Recomputes page size, label bounds and menu placement from the drawing rectangle. On a 505 ×
	 * 700 screen: pageHeight = 505 × 782 / 505 = 782, topOffset = 9, padding = 6, labelWidth =
	 * (505 − 12) / 2 = 246, labelHeight = (782 − 12) / 6 = 128, and maxScrollY = 782 + 18 − 700 =
	 * 100.
	 */
	protected void layoutLabels(){
		try{
		getDrawingRect(drawingRect);
		final int width=drawingRect.width();
		final int height=drawingRect.height();
		pageWidth=width;
		pageHeight=height;
		topOffset=0;
		gridOffset=0;
		maxScrollY=0;
		if(false==exporting){
			// The screen page keeps a fixed 505:782 width-to-height ratio, so taller views show
			// grey space and shorter ones scroll.
			pageHeight=width*782/505;
			topOffset=pageHeight/80;
			maxScrollY=0;
			maxVelocity=height*4;
			final int contentBottom=pageHeight+topOffset*2;
			maxScrollY=contentBottom-height;
			if(maxScrollY<0){maxScrollY=0;}
			// Clamps an old scroll position after the view shrinks.
			if(scrollY>maxScrollY){scrollY=maxScrollY;}
		}
		else{
			// While exporting, the page fills the fixed export rectangle, 583 × 833 with the
			// default margins, and nothing scrolls.
			pageHeight=height;
		}
		final int padding=pageWidth/80;
		// twoColumns false gives 2 columns by 6 rows of page height, and true gives 3 columns by 4
		// rows; integer division truncates before the float store.
		if(false==twoColumns){
			labelWidth=(pageWidth-padding*2)/2;
			if(labelWidth<=0){labelWidth=20;}
			labelHeight=(pageHeight-padding*2)/6;
		}
		else{
			labelWidth=(pageWidth-padding*2)/3;
			if(labelWidth<=0){labelWidth=20;}
			labelHeight=(pageHeight-padding*2)/4;
		}
		float x=drawingRect.left+padding;
		float y=drawingRect.top+padding+topOffset;
		gridOffset=0;
		if( (false==exporting)&&((topOffset+pageHeight)<drawingRect.height())){///center the page vertically when it does not fill the view, except when exporting
			// E.g. width 505 and height 1000: 1000 − (9 + 782) = 209, so gridOffset = 104.
			gridOffset=(drawingRect.height()-(topOffset+pageHeight))/2;
			y+=gridOffset;
		}
		final BarcodeLabel[] array=labels;
		final int length=array.length;
		final int right=drawingRect.left+width;
		for(int i=0;i<length;i++){
			tempRect.left=(int)x;
			tempRect.top=(int)y;
			tempRect.right=(int)(x+labelWidth);
			tempRect.bottom=(int)(y+labelHeight);
			final BarcodeLabel lb=array[i];
			lb.setBounds(tempRect);
			x+=labelWidth;
			// A new row starts when the next label would cross the right edge, so the column count
			// follows from labelWidth rather than being fixed.
			if((x+labelWidth)>right){//advance y to next row
				x=drawingRect.left+padding;
				y+=labelHeight;
			}
		}
		{
			// The menu button is a square a tenth of the shorter side with a quarter-size margin;
			// at 505 × 700 that is 50 px at (443, 12).
			final int size=(width>height ? height : width)/10;
			int margin=size/4;
			if(margin<0){margin=0;}
			x=drawingRect.right-(size+margin);
			y=drawingRect.top+margin;
			final Rect rect=tempRect;
			rect.set((int)x,(int)y,(int)x+size,(int)y+size);
			menu.updateBounds(rect);
			// The options list is 65% of the shorter side wide and runs from below the button to
			// size pixels above the bottom.
			int w=(int)((width>height ? height : width)*0.65f);
			x=drawingRect.right-w;
			y=drawingRect.top+margin+size+margin;
			tempRect.set((int)x,(int)y,drawingRect.right-margin/2,drawingRect.bottom-size);
			optionsMenu.setBounds(tempRect);
		}
				}
		catch(final Throwable t){}
	}

	/**
	 * Toggles the options list when the touched item matches the 5 the menu button was built with.
	 */
	@Override
	public void onTouchItemSelected(final int itemId){
		if(itemId==5){
			try{
				if(menuOpen){hideMenu();}
				else{showMenu();}
			}catch(final Throwable t){}
		}
	}

	/**
	 * Opens LabelDialog for selectedIndex, prefilled with the label's values or, when the label is
	 * empty, with the last saved values; with nothing saved yet those are null texts, type 0 and
	 * white.
	 */
	public void editSelectedLabel(){
		try{
			if(selectedIndex<0){return;}
			if(labels.length<=selectedIndex){return;}
			final BarcodeLabel lb=labels[selectedIndex];
			String name=lb.getTopText();
			String price=lb.getBottomText();
			String barcode=lb.getBarcode();
			int barcodeType=lb.getBarcodeType();
			int color=lb.getColor();
			if(lb.isEmpty()){
				name=lastName;
				price=lastPrice;
				barcode=lastBarcode;
				barcodeType=lastType;
				color=lastColor;
			}
			final Context context=getContext();
			final LabelDialog.LabelListener listener=this;
			LabelDialog.show(context,listener,"Edit Label",name,price,barcode,barcodeType,color);
		}
		catch(final Throwable t){
		}
	}

	/**
	 * Clamps to the range 0 to maxScrollY and redraws only when the value changes; it is called
	 * from both the UI thread and the Timer thread.
	 */
	public void setLabelScrollY(int y){
		final int old=scrollY;
		scrollY=y;
		if(scrollY<0){scrollY=0;}
		if(scrollY>maxScrollY){scrollY=maxScrollY;}
		if(old==scrollY){return;}
		postInvalidate();
	}

	/**
	 * Marks all three actions checked each time the menu opens.
	 */
	public void enableMenuItems(){
		try{
			if(null==optionsMenu){return;}
			optionsMenu.setItemChecked(ACTION_EXPORT_PDF,true);
			optionsMenu.setItemChecked(ACTION_TOGGLE_LAYOUT,true);
			optionsMenu.setItemChecked(ACTION_CLEAR,true);
		}catch(final Throwable t){t.printStackTrace();}
	}

	@Override
	public void onStateChanged(){postInvalidate();}

	public void showMenu(){
		try{
			menuOpen=true;
			enableMenuItems();
			postInvalidate();
		}catch(final Throwable t){}
	}

	/**
	 * On screen this is the normal view rectangle; while exporting it is a fixed page area, (5, 3,
	 * 588, 836) with the default margins.
	 */
	@Override
	public void getDrawingRect(Rect rect){
		if(false==exporting){
			super.getDrawingRect(rect);
			return;
		}
		if(null==rect){return;}
		rect.set(marginX+padding,marginY,TARGET_WIDTH-(marginX+padding*2),TARGET_HEIGHT-marginY*2);
		return;
	}

	public void hideMenu(){
		try{
			menuOpen=false;
			postInvalidate();
		}catch(final Throwable t){}
	}

	/**
	 * Lets the listener cancel, exports, then on success indexes the file and opens a viewer; a
	 * failed export shows an Error toast.
	 */
	protected void exportAndOpenPdf(){
		try{
			if(null!=exportListener){if(!exportListener.canExport()){return;}}
			boolean res=exportPdf(getContext());
			if(res==false){showToast("Error");}
			else{
				try{
					if(null!=exportTarget){if(null!=exportTarget.path){scanFile(exportTarget.path);}}
				}catch(final Throwable t){}
				openPdf();
			}
		}
		catch(final Throwable t){}
	}

	/**
	 * Needs an activity from setActivity; the file is shared through FileProvider with the
	 * listener's authority or the built-in default, with read and write grants on the intent.
	 */
	protected void openPdf(){
		final Activity act=getActivity();
		if(null==act){return;}
		final String fileName=exportTarget.path;
		final MimeTypeMap map = MimeTypeMap.getSingleton();
		String type=map.getMimeTypeFromExtension("PDF");
		// Fallback when the extension lookup returns no type.
		if(null==type){type="application/pdf";}
		final File file = new File(fileName);
		final Intent intent=new Intent();
		final String authority=(null==exportListener ? "com.belsarix.barcodegenerator.provider" : exportListener.getAuthority());
		final Uri uri=FileProvider.getUriForFile(act,authority,file);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, type);
		// An exception here, such as no app to handle the intent, is reported with a toast.
		try{act.startActivityForResult(intent,10);}
		catch(final Throwable t){
			t.printStackTrace();
			showToast("No app to open PDF");
		}
	}

	/**
	 * Runs on the Timer thread and stops itself when the Scroller is done. It takes turns with
	 * touches and exports on this view's lock.
	 */
	protected synchronized void updateScroll(){
		if(scroller.isFinished()){stopFling();return;}
		// computeScrollOffset advances the Scroller and reports whether motion continues; the
		// final position is still applied before stopping.
		final boolean more=scroller.computeScrollOffset();
		final int y=scroller.getCurrY();
		setLabelScrollY(y);
		if(false==more){stopFling();}
	}

	protected void startFling(){
		// The Scroller limits the fling to the range 0 to maxScrollY on the y axis and to 0 on x.
		scroller.fling(0,scrollY,0,velocity,0,0,0,maxScrollY);
		startScrolling();
	}

	/**
	 * Stops the timer first, then halts the Scroller if it is still moving.
	 */
	protected void stopFling(){
		stopScrolling();
		if(scroller.isFinished()){return;}
		scroller.forceFinished(true);
	}

	protected void toggleLayout(){
		// Flips between the 2-column and 3-column grids and lays out again at once.
		twoColumns=!twoColumns;
		layoutLabels();
		postInvalidate();
	}

	protected boolean twoColumns=false;

	/**
	 * The grey background goes first, the labels and grid over it, then the menu button and, when
	 * open, the options list on top.
	 */
	@Override
	protected void onDraw(Canvas canvas){
		getDrawingRect(drawingRect);
		if(null==canvas){return;}
		drawBackground(canvas);
		drawLabels(canvas);
		menu.draw(canvas);
		if(menuOpen){optionsMenu.draw(canvas);}
	}

	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w,h,oldw,oldh);
		layoutLabels();
	}

	/**
	 * Touches go first to the open options list, then the menu button, then the outside-tap check,
	 * and only unconsumed events move the grid. Returns true for UP, CANCEL and caught exceptions,
	 * and otherwise true only while a label is pressed.
	 */
	@Override
	public synchronized boolean onTouchEvent(final MotionEvent event){
		try{
			if(menuOpen){if(true==optionsMenu.onTouchEvent(event)){return true;}}
			if(true==menu.handleTouch(event,0)){return true;}
			if(true==handleMenuTouch(event)){return true;}
			if(null==velocityTracker){velocityTracker=VelocityTracker.obtain();}
			velocityTracker.addMovement(event);
			final int action=event.getActionMasked();
			final int x=(int)event.getX();
			final int y=(int)event.getY();
			switch(action){
				default:break;
				case MotionEvent.ACTION_DOWN:{
					// The hit test uses content coordinates, adding scrollY to the finger's y.
					pressedIndex=labelIndexAt(x,scrollY+y);
					dragging=false;
					touchDownY=y;
					Rect rect=drawingRect;
					if(rect.contains(x,y)){
						// A touch inside the view stops any fling and anchors the drag at the
						// current scroll.
						stopFling();
						flingStartY=scrollY;
					}
					postInvalidate();
				}break;
				case MotionEvent.ACTION_MOVE:{
					final int dy=(y-touchDownY);
					final int dmove=(dy<0 ? -dy : dy);
					// Movement beyond touchSlop turns the gesture into a drag and cancels the
					// press, so lifting will not open the editor.
					if(dmove>touchSlop){
						dragging=true;
						selectedIndex=-1;
						pressedIndex=-1;
					}
					if(dragging){
						final VelocityTracker vt=velocityTracker;
						vt.computeCurrentVelocity(1000,maxVelocity);
						int vel=(int)vt.getYVelocity(0);
						// A finger moving up gives a negative tracker velocity but must increase
						// scrollY, hence the sign flip.
						vel=-vel;
						velocity=vel;
						// E.g. flingStartY 50, down at 400, now at 300: scrollY = 50 + 400 − 300 =
						// 150, then clamped.
						setLabelScrollY(flingStartY+touchDownY-y);
					}
				}break;
				case MotionEvent.ACTION_UP:{
					if(dragging){
						setLabelScrollY(flingStartY+touchDownY-y);
						startFling();
					}
					else{
						stopFling();
						final int index=labelIndexAt(x,y+scrollY);
						// A tap opens the editor only if it lifts over the same label it went down
						// on.
						if(pressedIndex==index){
							selectedIndex=pressedIndex;
							editSelectedLabel();
						}
						pressedIndex=-1;
						postInvalidate();
					}
					dragging=false;
					// The tracker is recycled at the end of each gesture and obtained again on the
					// next event.
					if(null!=velocityTracker){
						velocityTracker.recycle();
						velocityTracker=null;
					}
					return true;
				}
				case MotionEvent.ACTION_CANCEL:{
					pressedIndex=-1;
					dragging=false;
					if(null!=velocityTracker){
						velocityTracker.recycle();
						velocityTracker=null;
					}
					postInvalidate();
					return true;
				}
			}
		}
		catch(final Throwable t){return true;}
		return pressedIndex>=0;
	}

	protected int touchDownY=0;

	/**
	 * Returns the index of the first label containing (x, y) in content coordinates, or -1. A
	 * label whose bottom falls at or below the view's bottom after scrolling cannot be pressed,
	 * even when it is partly visible.
	 */
	private int labelIndexAt(final int x,final int y){
		getDrawingRect(drawingRect);
		int pos=-1;
		int i=0;
		final BarcodeLabel[] array=labels;
		final int length=array.length;
		for(i=0;i<length;i++){
			final BarcodeLabel lb=array[i];
			if(null==lb){continue;}
			int dy=(lb.getBottom()-scrollY);
			if(dy>=drawingRect.bottom){continue;}///only labels drawn on screen can be pressed
			if(lb.getBottom()>drawingRect.top+topOffset+pageHeight+gridOffset){continue;}///as drawLabels, none below the page
			if(lb.getBounds().contains(x,y)==false){continue;}
			pos=i;
			break;
		}
		return pos;
	}

	/**
	 * Held weakly, so getActivity returns null once the activity is collected, and openPdf then
	 * does nothing.
	 */
	public void setActivity(final Activity act){
		activityRef=null;
		if(null!=act){activityRef=new WeakReference<>(act);}
	}

	public void setPDFExportListener(final PdfExportListener listener){
		exportListener=listener;
	}

};
