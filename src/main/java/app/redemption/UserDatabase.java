/*
 * Wraps a prebuilt SQLite file, copied from the app's assets on first use, that holds the
 * redemption and voucher tables the app reads through Cursors and writes through ContentValues.
 * The constructor sets the shared path and context. prepareDatabase then either copies the asset
 * or opens the existing file and adds the columns it lacks; only after that does the helper open
 * its own connection. Insert methods close the helper's connection after each row, while updates
 * and deletes leave it open. onCreate does nothing, so the schema comes only from the asset file.
 */
package app.redemption;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UserDatabase
        extends SQLiteOpenHelper {

    /**
     * Static, so all instances share it, and each constructor overwrites it with its context's
     * data directory plus /databases/.
     */
    private static String                     databasePath = "";
    private static final String               DB_NAME      = "user.db";
    private              SQLiteDatabase       database;
    /**
     * Set true by onUpgrade only when the new version is higher than the stored one.
     */
    private              boolean              needsUpgrade = false;
    /**
     * Static and replaced on each construction; copyDatabaseFromAssets opens the asset through it.
     */
    private static       Context              appContext;

    /**
     * Order matters. The path must be set before prepareDatabase checks for the file, and the copy
     * or column changes must finish before getReadableDatabase opens the helper's cached
     * connection, so that connection sees the final schema. With version 1, a stored version of 0
     * leads to onCreate and a higher one to onDowngrade.
     */
    public UserDatabase(Context context) {
        super(context, DB_NAME, null, 1);
        databasePath = context.getApplicationInfo().dataDir + "/databases/";
        appContext = context;
        prepareDatabase();
        this.getReadableDatabase();
    }

    private boolean databaseFileExists() {
        File dbFile = new File(databasePath + DB_NAME);
        return dbFile.exists();
    }

    /**
     * Copies in 1024-byte chunks and overwrites any file at the target path; read returns -1 at
     * the end of the stream, which ends the loop.
     */
    private void copyDatabaseFromAssets() throws IOException {
        InputStream inputStream = this.appContext.getAssets()
                .open(DB_NAME);
        String outFileName = databasePath + DB_NAME;
        OutputStream outputStream = new FileOutputStream(outFileName);
        byte[] buffer = new byte[1024];

        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
        }

        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    private void prepareDatabase() {
        if (!databaseFileExists()) {
            // For a missing file, opening and closing the helper's database first creates the
            // databases folder and an empty file, so the FileOutputStream has a directory to write
            // into; the copy then replaces that empty file.
            this.getReadableDatabase();
            this.close();

            try {
                this.copyDatabaseFromAssets();
            } catch (IOException e) {
                // Raised as an Error, which catch (Exception) blocks do not catch, so construction
                // fails when the asset cannot be copied.
                throw new Error("ErrorCopyingDataBase");
            }
        } else {
            // An existing file is opened through the database field, which hasColumn needs. Each
            // check runs on its own, so a file lacking only have_outlet in voucher gets just that
            // one ALTER, with text type.
            openDatabase();
            if (!hasColumn("redemption", "offer_enddate")) {
                database.execSQL("alter table redemption add column offer_enddate text");
            }
            if (!hasColumn("voucher", "redemption_info")) {
                database.execSQL("alter table voucher add column redemption_info text");
            }
            if (!hasColumn("redemption", "have_outlet")) {
                database.execSQL("alter table redemption add column have_outlet text");
            }
            if (!hasColumn("voucher", "have_outlet")) {
                database.execSQL("alter table voucher add column have_outlet text");
            }
            // Closed here so that only the helper's connection, opened next by the constructor,
            // stays open.
            database.close();
        }
    }

    /**
     * Opens the file directly, bypassing the helper, and creates an empty file if none exists; the
     * handle is kept in the database field for hasColumn and close.
     */
    public boolean openDatabase() {
        String myPath = databasePath + DB_NAME;
        this.database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        return this.database != null;
    }

    /**
     * Each flag is compared with equals against "yes" or "no". categoryFilter "-" selects every
     * category except categoryId, and any other value selects only categoryId. The Cursor does not
     * include fake_distance or offer_enddate, although fake_distance may decide the order.
     */
    public Cursor queryRedemptionsFiltered(String categoryId, String categoryFilter, String pointPickerFilter, String distanceSort, String whiteListSet, String redemptionRatingSort, String pointsOnlySort, String pointsOnlyAntiSort) {
        // Open connection
        SQLiteDatabase db = getReadableDatabase();

        // Required columns
        String[] columns = {
                "offer_category_id",
                "merchant_name",
                "merchant_id",
                "wl_checked",
                "offer_rating",
                "distance",
                "redeem_message",
                "description",
                "point",
                "type_image",
                "redemption_info",
                "term_condition",
                "need_call_script",
                "redemption_id",
                "redeem_type",
                "point_message",
                "redeem_available",
                "have_outlet"
        };

        // Build sort clause
        String orderBy = null;

        // Later checks override earlier ones, so when several flags are set, ascending points
        // beats distance, which beats descending points, which beats rating. A null flag throws
        // NullPointerException, which this catch absorbs, keeping whatever order the earlier
        // checks had set.
        try {
            if (redemptionRatingSort.equals("yes")) {
                orderBy = "offer_rating DESC";
            }
            if (pointsOnlySort.equals("yes")) {
                orderBy = "point DESC";
            }
            if (distanceSort.equals("yes")) {
                // Casting to decimal sorts the text as a number, so "10" comes after "9" rather
                // than before it.
                orderBy = "CAST(fake_distance as decimal) ASC";
            }
            if (pointsOnlyAntiSort.equals("yes")) {
                orderBy = "point ASC ";
            }
        } catch (Exception localException) {}

        // Build selection and selectionArgs
        String selection;
        // Every branch below uses exactly one placeholder, so this single argument fits all of
        // them.
        String[] selectionArgs = new String[] { categoryId };
        // This comparison sits outside the try, so a null categoryFilter, and likewise a null
        // pointPickerFilter or whiteListSet below, throws to the caller.
        if (categoryFilter.equals("-"))
        {
            // Selection
            if (pointPickerFilter.equals("yes")) {
                // pointPickerFilter "yes" keeps only rows with point 0, and whiteListSet "yes"
                // further limits them to wl_checked 1.
                if (whiteListSet.equals("yes")) {
                    selection = "offer_category_id !=? AND point =0 AND wl_checked =1";
                }
                else {
                    selection = "offer_category_id !=? AND point =0";
                }
            }
            else if (pointPickerFilter.equals("no"))
            {
                if (whiteListSet.equals("yes")) {
                    selection = "offer_category_id !=? AND point !=0 AND wl_checked =1";
                }
                else {
                    selection = "offer_category_id !=? AND point !=0";
                }
            }
            else
            {
                // A pointPickerFilter other than "yes" or "no", such as "", applies no point
                // condition; only the all-categories branch has this third case.
                selection = "offer_category_id !=?";
            }

            // OrderBy
            if (distanceSort.equals("yes")) {
                // Reapplied after the try so that, across all categories, distance wins even when
                // pointsOnlyAntiSort is also "yes". With both flags "yes", categoryFilter "-"
                // gives distance order, while a specific category gives point ASC.
                orderBy = "CAST(fake_distance as decimal) ASC";
            }
        }
        else
        {
            // Selection
            if (pointPickerFilter.equals("yes"))
            {
                if (whiteListSet.equals("yes")) {
                    selection = "offer_category_id =? AND point =0 AND wl_checked =1";
                }
                else {
                    selection = "offer_category_id =? AND point =0";
                }
            }
            else
            {
                // Unlike the "-" branch, any pointPickerFilter other than "yes", including "no"
                // and "", keeps only rows whose point is not 0.
                if (whiteListSet.equals("yes")) {
                    selection = "offer_category_id =? AND point !=0 AND wl_checked =1";
                }
                else {
                    selection = "offer_category_id =? AND point !=0";
                }
            }
        }

        // Execute query
        return db.query(
                "redemption",       // table
                columns,            // columns
                selection,          // selection
                selectionArgs,      // selectionArgs
                null,            // groupBy
                null,             // having
                orderBy             // orderBy
        );
    }

    /**
     * Returns the filtered query's columns plus offer_enddate; an id that is not stored yields an
     * empty Cursor.
     */
    public Cursor queryRedemptionById(String id) {
        // Open connection
        SQLiteDatabase db = getReadableDatabase();

        // Required columns
        String[] columns = {
                "offer_category_id",
                "merchant_name",
                "merchant_id",
                "wl_checked",
                "offer_rating",
                "distance",
                "redeem_message",
                "description",
                "point",
                "type_image",
                "redemption_info",
                "term_condition",
                "need_call_script",
                "redemption_id",
                "redeem_type",
                "point_message",
                "redeem_available",
                "offer_enddate",
                "have_outlet"
        };

        // Selection
        String selection = "redemption_id =?";
        String[] selectionArgs = new String[] { id };

        // Execute query
        return db.query(
                "redemption",       // table
                columns,            // columns
                selection,          // selection
                selectionArgs,      // selectionArgs
                null,            // groupBy
                null,             // having
                null            // orderBy
        );
    }

    /**
     * The voucher column list is repeated in each voucher query and leaves out fake_status; a
     * column added to the table must be added to all four lists to appear in every result.
     */
    public Cursor queryVoucherByRedemptionId(String id) {
        // Open connection
        SQLiteDatabase db = getReadableDatabase();

        // Required columns
        String[] columns = {
                "id_voucher",
                "claim_online_free_text",
                "merchant_id",
                "coupon_description",
                "type_image",
                "term_condition",
                "coupon_expiry",
                "voucher_type",
                "coupon_code",
                "coupon_status",
                "redemption_id",
                "claim_web_url",
                "redemption_info",
                "have_outlet",
                "timestamp_used",
                "fake_timeused"
        };

        // Selection
        String selection = "redemption_id =?";
        String[] selectionArgs = new String[] { id };

        // Execute query
        return db.query(
                "voucher",          // table
                columns,            // columns
                selection,          // selection
                selectionArgs,      // selectionArgs
                null, // groupBy
                null, // having
                null  // orderBy
        );
    }

    /**
     * status1 and status2 match coupon_status and status3 matches fake_status, and any one match
     * is enough. For example, "a", "b", "c" returns rows with coupon_status a or b plus every row
     * whose fake_status is c.
     */
    public Cursor queryVouchersByStatus(String status1, String status2, String status3) {
        // Open connection
        SQLiteDatabase db = getReadableDatabase();

        // Required columns
        String[] columns = {
                "id_voucher",
                "claim_online_free_text",
                "merchant_id",
                "coupon_description",
                "type_image",
                "term_condition",
                "coupon_expiry",
                "voucher_type",
                "coupon_code",
                "coupon_status",
                "redemption_id",
                "claim_web_url",
                "redemption_info",
                "have_outlet",
                "timestamp_used",
                "fake_timeused"
        };

        // Selection
        String selection = "coupon_status = ? OR coupon_status = ? OR fake_status = ?";
        String[] selectionArgs = new String[] { status1, status2, status3 };

        // Execute query
        return db.query(
                "voucher",          // table
                columns,            // columns
                selection,          // selection
                selectionArgs,      // selectionArgs
                null, // groupBy
                null, // having
                null  // orderBy
        );
    }

    public Cursor queryVoucherById(String id) {
        // Open connection
        SQLiteDatabase db = getReadableDatabase();

        // Required columns
        String[] columns = {
                "id_voucher",
                "claim_online_free_text",
                "merchant_id",
                "coupon_description",
                "type_image",
                "term_condition",
                "coupon_expiry",
                "voucher_type",
                "coupon_code",
                "coupon_status",
                "redemption_id",
                "claim_web_url",
                "redemption_info",
                "have_outlet",
                "timestamp_used",
                "fake_timeused"
        };

        // Selection
        String selection = "id_voucher =?";
        String[] selectionArgs = new String[] { id };

        // Execute query
        return db.query(
                "voucher",          // table
                columns,            // columns
                selection,          // selection
                selectionArgs,      // selectionArgs
                null, // groupBy
                null, // having
                null  // orderBy
        );
    }

    /**
     * Both conditions must hold, whereas queryVouchersByStatus ORs them.
     */
    public Cursor queryVouchersByStatusAndFake(String status, String fakeStatus) {
        // Open connection
        SQLiteDatabase db = getReadableDatabase();

        // Required columns
        String[] columns = {
                "id_voucher",
                "claim_online_free_text",
                "merchant_id",
                "coupon_description",
                "type_image",
                "term_condition",
                "coupon_expiry",
                "voucher_type",
                "coupon_code",
                "coupon_status",
                "redemption_id",
                "claim_web_url",
                "redemption_info",
                "have_outlet",
                "timestamp_used",
                "fake_timeused"
        };

        // Selection
        String selection = "coupon_status = ? AND fake_status = ?";
        String[] selectionArgs = new String[] { status, fakeStatus };

        // Execute query
        return db.query(
                "voucher",          // table
                columns,            // columns
                selection,          // selection
                selectionArgs,      // selectionArgs
                null, // groupBy
                null, // having
                null  // orderBy
        );
    }

    /**
     * Writes only fake_status and fake_timeused, leaving coupon_status and timestamp_used as they
     * were inserted. Every row whose coupon_code LIKE-matches is changed; LIKE treats % and _ as
     * wildcards and ignores ASCII case.
     */
    public void updateVoucherStatus(Voucher voucher) {
        // Open connection
        SQLiteDatabase db = getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put( "fake_status", voucher.getFakeStatus() );
        values.put( "fake_timeused", voucher.getFakeTimeUsed() ); // timestamp used
        db.update(
                "voucher", // table
                values,    // ContentValues
                "coupon_code LIKE ?", // selection
                new String[] { String.valueOf( voucher.getCouponCode() )} // where argument
        );
    }

    /**
     * Copies only wl_checked onto the row with the same redemption_id; nothing changes if that id
     * is not stored.
     */
    public void updateWishlist(Redemption redemption) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("wl_checked", redemption.getWlChecked());
        db.update("redemption", values, "redemption_id = ?", new String[] { redemption.getRedemptionId() });
    }

    /**
     * Also closes the directly opened database field. prepareDatabase calls this for a missing
     * file before the field is ever set, which is why the null check is needed.
     */
    @Override
    public synchronized void close() {
        if (this.database != null) {
            this.database.close();
        }
        super.close();
    }

    /**
     * Writes every field except extraParams. The helper's connection is closed afterwards, so the
     * next getReadableDatabase or getWritableDatabase call reopens it.
     */
    public void insertRedemption(Redemption redemption) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("offer_category_id", redemption.getOfferCategoryId());
        values.put("merchant_name", redemption.getMerchantName());
        values.put("merchant_id", redemption.getMerchantId());
        values.put("wl_checked", redemption.getWlChecked());
        values.put("offer_rating", redemption.getOfferRating());
        values.put("distance", redemption.getDistance());
        values.put("redeem_message", redemption.getRedeemMessage());
        values.put("description", redemption.getDescription());
        values.put("point", redemption.getPoint() );
        values.put("type_image", redemption.getTypeImage());
        values.put("redemption_info", redemption.getRedemptionInfo());
        values.put("term_condition", redemption.getTermCondition());
        values.put("need_call_script", redemption.getNeedCallScript());
        values.put("redemption_id", redemption.getRedemptionId());
        values.put("redeem_type", redemption.getRedeemType());
        values.put("point_message", redemption.getPointMessage());
        values.put("redeem_available", redemption.getRedeemAvailable());
        values.put("fake_distance", redemption.getFakeDistance());
        values.put("offer_enddate", redemption.getOfferEnddate());
        values.put("have_outlet", redemption.getHaveOutlet());
        db.insert("redemption", null, values);
        db.close();
    }

    /**
     * coupon_expiry and voucher_type go through String.valueOf, so their text form is stored. The
     * connection is closed after the insert, as in insertRedemption.
     */
    public void insertVoucher(Voucher voucher) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id_voucher", voucher.getVoucherId());
        values.put("claim_online_free_text", voucher.getClaimOnlineFreeText());
        values.put("merchant_id", voucher.getMerchantId());
        values.put("coupon_description", voucher.getCouponDescription());
        values.put("type_image", voucher.getTypeImage());
        values.put("term_condition", voucher.getTermCondition());
        values.put("coupon_expiry", String.valueOf( voucher.getCouponExpiry()));
        values.put("voucher_type", String.valueOf( voucher.getVoucherType()));
        values.put("coupon_code", voucher.getCouponCode());
        values.put("coupon_status", voucher.getCouponStatus());
        values.put("redemption_id", voucher.getRedemptionId());
        values.put("claim_web_url", voucher.getClaimWebUrl());
        values.put("redemption_info", voucher.getRedemptionInfo());
        values.put("have_outlet", voucher.getHaveOutlet());
        values.put("timestamp_used", voucher.getTimestampUsed());
        values.put("fake_status", voucher.getFakeStatus() );
        values.put("fake_timeused", voucher.getFakeTimeUsed() );
        db.insert("voucher", null, values);
        db.close();
    }

    /**
     * Empty because the tables come from the copied asset; the helper still calls it for a file
     * whose stored version is 0, then records version 1.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Overridden so that a file with a higher stored version does not make the helper throw, as
     * its default onDowngrade does; because newVersion is lower here, onUpgrade leaves
     * needsUpgrade false.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        this.onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            this.needsUpgrade = true;
        }
    }

    /**
     * A SQLiteException, such as one from a missing table, is printed and ignored; the other
     * tables are left untouched.
     */
    public void deleteAllRedemptions() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.execSQL("DELETE FROM redemption");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    public void deleteAllVouchers() {
        SQLiteDatabase db = getReadableDatabase();
        try {
            db.execSQL( "DELETE FROM voucher" );
        } catch ( SQLiteException e ) {
            e.printStackTrace();
        }
    }

    public boolean hasColumn(String tableName, String columnToCheck) {
        Cursor cursor = this.database.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        cursor.moveToFirst();
        boolean found = false;

        do {
            if ( cursor.getString( 1 ).equals( columnToCheck ) ) {
                found = true;
            }
        } while ( cursor.moveToNext() );

        cursor.close();
        return found;
    }
}
