/*
 * Runs single-table lookups against a SQLiteDatabase handed in by the caller. Each method issues
 * one rawQuery, reads one row or a short run of rows, closes its cursor and returns. The string
 * lookups return null when no row matches. The database is only stored here and is never opened or
 * closed by this class.
 */
package com.jalritec.pianolearn.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// 基于SQLiteDatabase的查询类
public final class Dbserver {
SQLiteDatabase db;
public Dbserver(SQLiteDatabase db){
	this.db=db;
}

/**
 * key picks a column from the select list in order: 1 gives shapeName and 6 gives colorId. For
 * example, find("7", 3) returns the result column of the first unco row whose uncoId is "7". A key
 * outside 1..6, or a missing row, returns null.
 */
public String find(String uncoId,Integer key){
	String r=null;
	  String sql = "SELECT shapeName, colorNames, result, advise,shapeId,colorId FROM unco WHERE uncoId=?";
      // StringBuilder.append turns a null id into the text "null", so the query still runs and
      // simply matches no row.
      String[] selectionArgs = new String[]{new StringBuilder().append(uncoId).toString()};
      Cursor cursor = db.rawQuery(sql, selectionArgs);
	  if(cursor.moveToFirst()){
		  switch (key) {
		case 1:
			  r=cursor.getString(0);
			break;
		case 2:
			  r=cursor.getString(1);
			break;
		case 3:
			  r=cursor.getString(2);
			break;
		case 4:
			  r=cursor.getString(3);
			break;
		case 5:
			  r=cursor.getString(4);
			break;
		case 6:
			  r=cursor.getString(5);
			break;
        default:
	      break;}}
	  cursor.close();
	return r;}

//查找颜色对应的row
public String find_row(String colorId){
	// Returns the row column of the first uncoColor entry with this colorId, or null.
	String r=null;
	  String sql = "SELECT row FROM uncoColor WHERE colorId=?";
      String[] selectionArgs = new String[]{new StringBuilder().append(colorId).toString()};
      Cursor cursor = db.rawQuery(sql, selectionArgs);
      if(cursor.moveToFirst()){
          r=cursor.getString(0);}
      cursor.close();
	return r;}
//查找本题ID
public String find_uncoId(String shapeId,String colorId){
	// Both ids must match the same unco row, and only the first match is returned.
	String r=null;
	  String sql = "SELECT uncoId FROM unco WHERE shapeId=? And colorId=?";
      String[] selectionArgs = new String[]{new StringBuilder().append(shapeId).toString(),colorId};
      Cursor cursor = db.rawQuery(sql, selectionArgs);
      if(cursor.moveToFirst()){
          r=cursor.getString(0);
         }
      cursor.close();
	return r;}


//shapeName
public String find_shape(String shapeId){
	// Resolves a shape id to its name from uncoShape, or null if absent.
	String r=null;
	  String sql = "SELECT shapeName FROM uncoShape WHERE shapeId=?";
      String[] selectionArgs = new String[]{new StringBuilder().append(shapeId).toString()};
      Cursor cursor = db.rawQuery(sql, selectionArgs);
      if(cursor.moveToFirst()){
          r=cursor.getString(0);
         }
      cursor.close();
	return r;}


public String find_json(String uncoId,String res){
	String r=null;
	  // res becomes the table name in the SQL text, so it must name a table that has id and json
	  // columns. Only the id is bound as a parameter.
	  String sql = "SELECT json FROM "+res+" WHERE id=?";
      String[] selectionArgs = new String[]{new StringBuilder().append(uncoId).toString()};
      Cursor cursor = db.rawQuery(sql, selectionArgs);
      if(cursor.moveToFirst()){
          r=cursor.getString(0);
         }
      cursor.close();
	return r;}

//找对应num 个颜色
public String find_color(String colorId,Integer num){
	// num selects the 1st, 2nd or 3rd matching row by cursor position. Take a colorId with two
	// rows: num 2 gives the second colorName, num 3 gives "pip", and any num outside 1..3 gives
	// null.
	String r=null;
	  String sql = "SELECT colorName FROM uncoColor WHERE colorId=?";
      String[] selectionArgs = new String[]{new StringBuilder().append(colorId).toString()};
      Cursor cursor = db.rawQuery(sql, selectionArgs);
      switch (num) {
	case 1:
		  if(cursor.moveToPosition(0)){
		      r=cursor.getString(0);
		     }
		break;
	case 2:
		  if(cursor.moveToPosition(1)){
		      r=cursor.getString(0);
		     }
		break;
	case 3:
		  if(cursor.moveToPosition(2)){   //没有第三颜色时返回"pip"
		      r=cursor.getString(0);
		     }
		  else
			 r="pip";
		break;
      }
      cursor.close();
	return r;}
public int[] find_Id(int year,int month,int day){
	 // The three date parts are ints joined straight into the WHERE clause, so no selection
	 // arguments are needed.
	 String sql = "SELECT colorId FROM storeList" + " WHERE year="+year+" AND month="+month+" AND day="+day;
	  Cursor cursor = db.rawQuery(sql, null);
	  // There are 20 fixed slots; rows past the 20th are dropped, and slots past the last row stay
	  // 0, so 0 also marks the end.
	  int[] ls=new int[20];
	  int i=0;
	  // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
	  // skipped and every slot stays 0.
	  cursor.moveToFirst();{
	  while (!cursor.isAfterLast() && i<ls.length) {
		  ls[i]=cursor.getInt(0);
		  i++;
          cursor.moveToNext();
      }}
	  cursor.close();
	  return ls;}

public int[] find_Id_j(int year,int month,int day){
	 // Reads shapeId for the same date filter, with the same 20-slot and zero-fill rules as
	 // find_Id.
	 String sql = "SELECT shapeId FROM storeList" + " WHERE year="+year+" AND month="+month+" AND day="+day;
	  Cursor cursor = db.rawQuery(sql, null);
	  int[] ls=new int[20];
	  int i=0;
	  cursor.moveToFirst();{
	  while (!cursor.isAfterLast() && i<ls.length) {
		  ls[i]=cursor.getInt(0);
		  i++;
         cursor.moveToNext();
     }}
	  cursor.close();
	  return ls;}
	  
	  
}
