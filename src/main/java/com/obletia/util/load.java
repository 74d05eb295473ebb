/*
 * Shows at most one modal loading dialog at a time, held in static fields. show first calls
 * closeload to dismiss any earlier dialog, then inflates the layout, sets the message and tints
 * the spinner with main.Appcolor, and shows the dialog with the given cancelability. closeload
 * dismisses the dialog if it is showing and clears every static reference.
 */
package com.obletia.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obletia.R;
import com.obletia.activity.main;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class load {
    private static Dialog dialog;
    private static MaterialAlertDialogBuilder materialAlertDialogBuilder;
    private static View vw;
    private static ProgressBar progressload;
    private static TextView loadtextvw;


    /**
     * The private constructor prevents instances, since everything is used statically.
     */
    private load() {
    }
    public static void show(Context context,String str,boolean cancelable){
        // 确保之前的对话框已完全关闭 之后新建进度条避免上次对话框可能对其进行的设置
        load.closeload();
        // 加载进度条布局
        vw= LayoutInflater.from(context).inflate(R.layout.load,null,false);
        // 进度条
        progressload=vw.findViewById(R.id.progressload);
        // 文本框
        loadtextvw=vw.findViewById(R.id.loadtext);
        // 设置文本
        loadtextvw.setText(str);
        // 设置进度条颜色
        progressload.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(main.Appcolor)));
        // 窗口
        materialAlertDialogBuilder=new MaterialAlertDialogBuilder(context).setView(vw);
        // 是否可以被取消
        materialAlertDialogBuilder.setCancelable(cancelable);
        // 显示弹窗
        dialog=materialAlertDialogBuilder.show();
    }
    public static void closeload(){
        if(dialog!=null && dialog.isShowing()){
            // dismiss can throw when the owning window is already gone; the error is printed and
            // cleanup continues.
            try{
                dialog.dismiss();
            }catch (Exception x){
                x.printStackTrace();
            }
        }
        // References are cleared even when the dialog was not showing, so a dialog that was
        // cancelled does not keep its views and context reachable.
        materialAlertDialogBuilder=null;
        dialog=null;
        vw=null;
        progressload=null;
        loadtextvw=null;
    }
}
