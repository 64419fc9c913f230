/*
 * Records node visits: insert stores the check-in, checkout adds the leaving time and position,
 * and fetchAll returns every visit ordered by visited_at. open() must run first to set the
 * database field that every method uses, and close() releases the helper. Values are built by two
 * createContentValues overloads, one for the check-in columns and one for the checkout columns.
 */
package obrato.zenda3.masterfoods.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import obrato.zenda3.masterfoods.model.NodeVisit;

import java.util.ArrayList;

public class DailyVisitsDbAdapter {
	
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Context context;
    
    /**
     * Column names are private to this adapter, and the key is id rather than _id, matching
     * DailyVisitsDatabaseHelper.
     */
    private final String KEY_ID = "id";
    private final String KEY_NODE_ID    = "node_id";
    private final String KEY_DATE = "date";
    private final String KEY_VISITED_AT = "visited_at";
    private final String KEY_LEFT_AT = "left_at";
    private final String KEY_IN_LAT = "in_latitude";
    private final String KEY_IN_LNG = "in_longitude";
    private final String KEY_OUT_LAT = "out_latitude";
    private final String KEY_OUT_LNG = "out_longitude";
    private final String KEY_FAKED = "faked";
    
    public DailyVisitsDbAdapter(Context context) {
        this.context = context;
    }
    
    public DailyVisitsDbAdapter open() throws SQLException {
        dbHelper = new DatabaseHelper(context);
        database = dbHelper.getWritableDatabase();
        return this;
    }
    
    public void close() {
        dbHelper.close();
    }
    
    /**
     * Returns true when SQLite assigns a row id; a rejected row makes insert return -1, which
     * gives false. left_at and the out coordinates stay null.
     */
    public boolean insert(String nodeId, String date, String visitedAt, String latitude, String longitude, int faked) {
            ContentValues initialValues = createContentValues(nodeId, date, visitedAt, latitude, longitude, faked);
            return database.insert(DailyVisitsDatabaseHelper.DATABASE_TABLE, null, initialValues) > 0;
    }
    
    /**
     * Updates the open visit (no left_at yet) whose node_id matches nodeId under LIKE, so % or _ in
     * nodeId act as wildcards; false means no row matched.
     */
    public boolean checkout(String nodeId, String leftAt, String latitude, String longitude) {
        ContentValues updateValues = createContentValues(leftAt, latitude, longitude);
        return database.update(DailyVisitsDatabaseHelper.DATABASE_TABLE, updateValues, KEY_NODE_ID+" LIKE ? AND "+KEY_LEFT_AT+" IS NULL", new String[] { nodeId }) > 0;
    }
    
    public ArrayList<NodeVisit> fetchAll() {
        
        // Ordering by visited_at compares text, so visits come out in time order only when all
        // times are written in one fixed-width format.
        Cursor cursor = database.query(DailyVisitsDatabaseHelper.DATABASE_TABLE,
                        		new String[] { "*" },
                                null, null, null, null, KEY_VISITED_AT);
        
        ArrayList<NodeVisit> visits = fillObjs(cursor);
        cursor.close();
        
        return visits;
    }
    
    /**
     * The id column is not read, so NodeVisit objects carry no row id; fetchAll closes the cursor
     * after this returns.
     */
    private ArrayList<NodeVisit> fillObjs(Cursor cursor){
		ArrayList<NodeVisit> visits = new ArrayList<NodeVisit>();
		if (cursor.moveToFirst()){
			do { 
				NodeVisit visit = new NodeVisit();
				visit.setNodeId(cursor.getString(cursor.getColumnIndex(KEY_NODE_ID)));
				visit.setDate(cursor.getString(cursor.getColumnIndex(KEY_DATE)));
				visit.setVisitedAt(cursor.getString(cursor.getColumnIndex(KEY_VISITED_AT)));
				visit.setInLatitude(cursor.getString(cursor.getColumnIndex(KEY_IN_LAT)));
				visit.setInLongitude(cursor.getString(cursor.getColumnIndex(KEY_IN_LNG)));
				visit.setFaked(cursor.getInt(cursor.getColumnIndex(KEY_FAKED)));
				visit.setLeftAt(cursor.getString(cursor.getColumnIndex(KEY_LEFT_AT)));
				visit.setOutLatitude(cursor.getString(cursor.getColumnIndex(KEY_OUT_LAT)));
				visit.setOutLongitude(cursor.getString(cursor.getColumnIndex(KEY_OUT_LNG)));
				visits.add(visit);
			} while(cursor.moveToNext());
		}
		return visits;
	}
    
    private ContentValues createContentValues(String nodeId, String date, String visitedAt, String latitude, String longitude, int faked) {
    	ContentValues values = new ContentValues();
    	values.put(KEY_NODE_ID, nodeId);
    	values.put(KEY_DATE, date);
    	values.put(KEY_VISITED_AT, visitedAt);
    	values.put(KEY_IN_LAT, latitude);
    	values.put(KEY_IN_LNG, longitude);
    	values.put(KEY_FAKED, faked);
        return values;
    }
    
    private ContentValues createContentValues(String leftAt, String latitude, String longitude) {
        ContentValues values = new ContentValues();
        values.put(KEY_LEFT_AT, leftAt);
        values.put(KEY_OUT_LAT, latitude);
        values.put(KEY_OUT_LNG, longitude);
        return values;
    }

    /**
     * A null WHERE clause deletes every row; the result is false only when the table was already
     * empty.
     */
    public boolean deleteAll() {
        return database.delete(DailyVisitsDatabaseHelper.DATABASE_TABLE, null, null) > 0;
    }
					
}
