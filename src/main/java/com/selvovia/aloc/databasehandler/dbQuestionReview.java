/*
 * Stores answered questions in a single SQLite table and reads them back by position. addQuestion
 * appends a row, getQuestion(n) returns the n-th row in insertion order, getQuestionCount gives
 * the upper bound for n, and emptyTable clears the history. Each method opens the database through
 * SQLiteOpenHelper when it is called.
 */
package com.selvovia.aloc.databasehandler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local history of the current solo quest: ExamRoomFrag adds each answered question,
 * CreateTestFrag empties it before a new quest and ExamReviewFrag replays it.
 */
public class dbQuestionReview extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "questionReview";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_QUESTIONS = "questions";

    public dbQuestionReview(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising even after rows are deleted, so ids follow insertion
        // order but do not restart at 1 after emptyTable.
        db.execSQL("CREATE TABLE " + TABLE_QUESTIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, question TEXT, section TEXT,"
                + " optiona TEXT, optionb TEXT, optionc TEXT, optiond TEXT, ouranswer TEXT, youranswer TEXT, subject TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change discards all stored questions and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_QUESTIONS);
        onCreate(db);
    }

    public void addQuestion(Question question) {
        ContentValues values = new ContentValues();
        values.put("question", question.getQuestion());
        values.put("section", question.getSection());
        values.put("optiona", question.getOptionA());
        values.put("optionb", question.getOptionB());
        values.put("optionc", question.getOptionC());
        values.put("optiond", question.getOptionD());
        values.put("ouranswer", question.getOurAns());
        values.put("youranswer", question.getYourAns());
        values.put("subject", question.getSubject());
        getWritableDatabase().insert(TABLE_QUESTIONS, null, values);
    }

    /**
     * The n-th question added since the table was last emptied, n from 1.
     */
    public Question getQuestion(int n) {
        // Uses an offset rather than an id lookup because ids do not restart after emptying: n = 3
        // skips 2 rows ordered by id and returns the third.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT question, section, optiona, optionb, optionc, optiond,"
                + " ouranswer, youranswer, subject FROM " + TABLE_QUESTIONS + " ORDER BY id LIMIT 1 OFFSET ?",
                new String[]{String.valueOf(n - 1)});
        // n must be between 1 and getQuestionCount(); otherwise the cursor is empty and getString
        // throws.
        cursor.moveToFirst();
        Question question = new Question(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6),
                cursor.getString(7), cursor.getString(8));
        question.id = n;
        cursor.close();
        return question;
    }

    public int getQuestionCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_QUESTIONS, null);
        // COUNT(*) always yields one row, so moveToFirst succeeds even on an empty table.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public void emptyTable() {
        // A null where clause deletes every row but keeps the table and its id counter.
        getWritableDatabase().delete(TABLE_QUESTIONS, null, null);
    }
}
