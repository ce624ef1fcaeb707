/*
 * Registers the change order, change request and change analysis EKL exposition classes with the
 * knowledge dictionary when the library is added; a failure during registration is logged and
 * rethrown as an unchecked exception, so library loading stops instead of continuing without these
 * types.
 */
package com.lanvebex.changegovernance.ekl;

import com.lanvebex.enovia.changeorder.ekl.ChangeOrderEKLExposition;
import com.lanvebex.enovia.changerequest.ekl.ChangeAnalysisEKLExposition;
import com.lanvebex.enovia.changerequest.ekl.ChangeRequestEKLExposition;
import com.lanvebex.knowledge_itfs.IKweDictionary;
import com.lanvebex.knowledge_itfs.KweAddLibraryAbstract;
import com.lanvebex.knowledge_itfs.KweInterfacesServices;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class PLMJUnifiedChgGovernanceServerCustoMapping {
	
	private static final XLogger _logger = XLoggerFactory.getXLogger("ChangeCommon");
	
	public static class KwePLMJUnifiedChgGovernanceServerCustoMapping extends KweAddLibraryAbstract  {
		
		@Override
		protected void addInternal(Object kweDictionaryObject) {
			IKweDictionary kweDictionary = KweInterfacesServices.getKweDictionary();
			try {
				// The dictionary object received by the hook is passed through unchanged as the
				// target for the three types.
				kweDictionary.addTypesToBuild(kweDictionaryObject, 
						new Class[]{ChangeOrderEKLExposition.class,
						ChangeRequestEKLExposition.class, 
						ChangeAnalysisEKLExposition.class});
			} catch (Exception e) {
				_logger.catching(e);
				throw new RuntimeException("EKL Unified Change functions are not supported",e);
			}
		}
	}	
}
