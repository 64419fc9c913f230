/*
 * Wipes locally stored data by opening each table adapter in turn, calling its delete method and
 * closing it before moving on, so only one adapter is open at a time. clean calls deleteAll on
 * every listed adapter, while cleanByPdvId passes a single pdv_id to the per-id delete methods.
 */
package obrato.zenda3.masterfoods.database;

import android.content.Context;

public class DbCleaner {
	/**
	 * No transaction spans the adapters. If one step throws, the tables cleared before it stay
	 * empty and the rest keep their rows.
	 */
	public static void clean(Context context) {
		FormDbAdapter dbForm = new FormDbAdapter(context).open();
		dbForm.deleteAll();
		dbForm.close();

		PDVDbAdapter dbPDV = new PDVDbAdapter(context).open();
		dbPDV.deleteAll();
		dbPDV.close();
		
		NodeTargetsDbAdapter dbPDVTarget = new NodeTargetsDbAdapter(context).open();
		dbPDVTarget.deleteAll();
		dbPDVTarget.close();
		
		NodeUsersDbAdapter dbPDVUser = new NodeUsersDbAdapter(context).open();
		dbPDVUser.deleteAll();
		dbPDVUser.close();

		RelevosDbAdapter dbRelevos = new RelevosDbAdapter(context).open();
		dbRelevos.deleteAll();
		dbRelevos.close();

		RoutesDbAdapter dbRoutes = new RoutesDbAdapter(context).open();
		dbRoutes.deleteAll();
		dbRoutes.close();
		
		ImagesDbAdapter dbImg = new ImagesDbAdapter(context).open();
		dbImg.deleteAll();
		dbImg.close();
		
		UserHistoryDbAdapter dbuh = new UserHistoryDbAdapter(context).open();
		dbuh.deleteAll();
		dbuh.close();
		
		NodeModificationsDbAdapter dbModifications = new NodeModificationsDbAdapter(context).open();
		dbModifications.deleteAll();
		dbModifications.close();
		
		DailyVisitsDbAdapter dbVisits = new DailyVisitsDbAdapter(context).open();
		dbVisits.deleteAll();
		dbVisits.close();
	}
	
	/**
	 * pdv_id is parsed with Integer.valueOf before anything is deleted, so a null or non-numeric
	 * string throws NumberFormatException and leaves every table untouched. The other adapters
	 * receive the raw string.
	 */
	public static void cleanByPdvId(Context context,String pdv_id) {
		PDVDbAdapter dbPDV = new PDVDbAdapter(context).open();
		dbPDV.delete(Integer.valueOf(pdv_id));
		dbPDV.close();
		
		NodeTargetsDbAdapter dbPDVTarget = new NodeTargetsDbAdapter(context).open();
		dbPDVTarget.deleteByPdvId(pdv_id);
		dbPDVTarget.close();
		
		NodeUsersDbAdapter dbPDVUser = new NodeUsersDbAdapter(context).open();
		dbPDVUser.deleteByPdvId(pdv_id);
		dbPDVUser.close();
		
		RelevosDbAdapter dbRelevos = new RelevosDbAdapter(context).open();
		dbRelevos.deleteByPdvId(pdv_id);
		dbRelevos.close();

		ImagesDbAdapter dbImg = new ImagesDbAdapter(context).open();
		dbImg.deleteByPdvId(pdv_id);
		dbImg.close();
		
		UserHistoryDbAdapter dbuh = new UserHistoryDbAdapter(context).open();
		dbuh.deleteAll();
		dbuh.close();
		
		NodeModificationsDbAdapter dbModifications = new NodeModificationsDbAdapter(context).open();
		dbModifications.deleteByNodeId(pdv_id);
		dbModifications.close();
	}
}
