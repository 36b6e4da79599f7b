/*
 * Hosts the barcode labels screen. onCreate inflates the layout, links the BarcodeLabelsView to
 * this activity, restores saved labels, registers the activity as the PDF export listener and then
 * asks for external storage write permission if it is not yet granted. onPause and onDestroy both
 * save the labels; onDestroy also removes the listener.
 */
package com.belsarix.barcodegenerator;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class GeneratorActivity extends AppCompatActivity implements BarcodeLabelsView.PdfExportListener{
    public BarcodeLabelsView getBarcodeLabels() {
        return findViewById(ViewIds.barcodeLabels);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generator);

        BarcodeLabelsView labelsView = getBarcodeLabels();
        labelsView.setActivity(this);
        labelsView.restoreLabels(this);
        labelsView.setPDFExportListener(this);

        requestUserFilePermission();
    }

    @Override
    public void onDestroy(){
        // Any exception while saving or unregistering is swallowed, so super.onDestroy still runs.
        try{
            BarcodeLabelsView view = getBarcodeLabels();
            view.saveLabels(this);
            view.setPDFExportListener(null);
        }catch(Throwable _t){

        }
        super.onDestroy();
    }

    @Override
    public void onPause(){
        BarcodeLabelsView view = getBarcodeLabels();
        view.saveLabels(this);
        super.onPause();
    }

    @Override
    public boolean canExport() {
        // Always allows export; the view asks the listener before exporting.
        return true;
    }

    public void requestUserFilePermission(){
        // The request uses code 1 and is skipped when the permission is already granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public String getAuthority() {
        return "com.belsarix.barcodegenerator.provider";
    }
}
