/*
 * Records a user's chosen portfolio: the USERID and PORTFOLIOID from the request context become a
 * UserPortfolioEntity. It is persisted through PortfolioPersistUtil and then put into the
 * /RV/UserPortfolio region under the user id, and the response's single USER-PORTFOLIO-ID column
 * carries the outcome code. A second helper persists a PortfolioEntity and replaces its entry
 * inside the cached portfolio group.
 */
package pb.tasks.commands;

import com.gemstone.gemfire.addon.command.CommandResults;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.log4j.Logger;

import pb.entities.ContextEntity;
import pb.entities.PortfolioEntity;
import pb.entities.PortfolioGroupEntity;
import pb.entities.RequestEntity;
import pb.entities.ResponseEntity;
import pb.entities.UserPortfolioEntity;
import pb.utils.PortfolioPersistUtil;

public class SaveUserPortCommand extends BaseCommand implements Command {

	static Logger log = Logger.getLogger(SaveUserPortCommand.class.getName());

	public CommandResults execute(RequestEntity entity) {

		CommandResults results = new CommandResults();
		ResponseEntity response = new ResponseEntity();
		
		response.setResponseId(entity.getRequestId());
		log.info("[NEW REQUEST][RECEIVED] ["+entity.getRequestId()+"]");
		
		ArrayList results_keys 		= new ArrayList(0);
		HashSet results_data		= new HashSet();
		
		String uid;
		int ret;
		
		try {
			ContextEntity contEntity = entity.getRequestContext();
			// Both context entries must be present; without them the response is still SUCCESS,
			// but with no columns and no rows.
			if ((contEntity != null) && (contEntity.getContext().get("USERID") != null) && (contEntity.getContext().get("PORTFOLIOID") != null)) {
				uid = contEntity.getContext().get("USERID").toString();
				String pid = contEntity.getContext().get("PORTFOLIOID").toString();
				UserPortfolioEntity upe = new UserPortfolioEntity(uid,pid);
				// ret is -1 when persisting failed and 0 otherwise, and that code is what the
				// single result row holds.
				ret = updateUserPortfolio(upe);
				
				results_keys.add("USER-PORTFOLIO-ID");
				
				ArrayList row = new ArrayList();
				row.add(ret); //Not returning a valid portfolio id.
				results_data.add(row);
			}
			
			log.info(results_data.size());
			
			response.setStatus("SUCCESS");
			response.setResultsKey(results_keys);
			response.setResults(results_data);		
			
			results.setDataObject(response);
		} catch(Exception e) {	
			e.printStackTrace();
			response.setMessage(e.getMessage());
			results.setDataObject(response);	
		}

		log.info("Response Created ["+entity.getRequestId()+"]");
		return results;
	}

	/**
	 * Persists pe, then swaps it into its group's portfolio set in /RV/PortfolioGroup and returns
	 * pe's portfolio id. It returns -1 when persisting fails, when no cached portfolio has the
	 * same id, or when the cached owner differs from pe's; the last two cases arise after the
	 * persist call has already run.
	 */
	private int updatePortfolio(PortfolioEntity pe) {

		int ret = PortfolioPersistUtil.persist(pe);

		if (ret == -1) {
			return ret;
		}

		Region portfolioGroupRegion = CacheFactory.getAnyInstance().getRegion("/RV/PortfolioGroup");
		PortfolioGroupEntity portGroupEntity = (PortfolioGroupEntity)portfolioGroupRegion.get(pe.getGroupId());
		HashSet portfolioSet = portGroupEntity.getPortfolioSet();
		log.info(portfolioSet.size());
		
		PortfolioEntity cachedPortfolio = null;
		Iterator<PortfolioEntity> iter = portfolioSet.iterator();
		// The loop walks the whole set, so if several entries share the id, the last one found is
		// the one replaced.
		while (iter.hasNext()) {
			PortfolioEntity portfolio = iter.next();
			if (portfolio.getPortfolioId() == pe.getPortfolioId()) {
				cachedPortfolio = portfolio;
				log.info("Removing..." + cachedPortfolio.getPortfolioId());
			}
		}

		if ((cachedPortfolio == null) || !cachedPortfolio.getOwner().equals(pe.getOwner())) {
			return -1;
		}
		// Removing the matched cached entry before adding pe leaves pe in its place in the set.
		log.info("Removing..." + portfolioSet.remove(cachedPortfolio));
		portfolioSet.add(pe);

		log.info(portfolioSet.size());

		portGroupEntity.setPortfolioSet(portfolioSet);

		// Putting the group back under its id stores the changed set in the region.
		portfolioGroupRegion.put(pe.getGroupId(), portGroupEntity);        

		log.info("Done Updating PortfolioGroup Cache");
		return pe.getPortfolioId();

	}

	
	protected int updateUserPortfolio(UserPortfolioEntity ue) {

		int ret = PortfolioPersistUtil.persist(ue); 
		
		if (ret == -1) {
			return ret;
		}
 
		// If /RV/UserPortfolio does not exist, the cache update is skipped, but 0 is still
		// returned after a successful persist.
		Region portfolioGroupRegion = CacheFactory.getAnyInstance().getRegion("/RV/UserPortfolio");

		if (portfolioGroupRegion != null) {
			portfolioGroupRegion.put(ue.getUserID(), ue);        
		}
		
		return 0;
	}
	
}
