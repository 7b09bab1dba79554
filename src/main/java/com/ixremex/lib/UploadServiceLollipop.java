package com.ixremex.lib;

import android.content.Context;

public class UploadServiceLollipop extends UploadServiceCore {

    @Override
    public void startFore(){
    }

    private String getStringResourceByName(Context context, String aString)
    {
        String packageName = context.getPackageName();
        String s = "";
        try {
            s = context.getString(context.getResources().getIdentifier(aString, "string", packageName));
        }catch (Exception e){}
        return s;
    }


}
