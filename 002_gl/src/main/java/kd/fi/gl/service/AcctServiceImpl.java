/*
 * Builds a JSON string that holds the report formula definitions and the formula catalog, both
 * read as text from classpath resources. The definitions file is chosen by the current language,
 * with a separate file for en_US, while the catalog file is the same for all languages. Both
 * entries are written only when both files were found and are non-empty; otherwise the result is
 * the serialization of an empty map.
 */
package kd.fi.gl.service;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

public class AcctServiceImpl implements AcctService{

	@Override
	public String getFormulaDef() throws ParseException, IOException {
		
		 InputStream formula_def_list= null; 
	     String formula_def = "";
	     InputStream formula_catalog_list= null;
	     String formula_catalog = "";
			
				try {
					//国际化处理
					if(Lang.en_US.equals(Lang.get())){
						formula_def_list = getClass().getClassLoader().getResourceAsStream("resources/glformula/rpt_formulas_list.en_US.json");
					}else{
						formula_def_list = getClass().getClassLoader().getResourceAsStream("resources/glformula/rpt_formulas_list.json");
					}
					// A missing resource gives a null stream, which leaves formula_def empty
					// instead of throwing.
					if (formula_def_list != null) {
						formula_def = IOUtils.toString(formula_def_list);
					}
				} finally {
					// Each stream is closed in its own finally block, so a read failure still
					// releases it before the exception propagates.
					if (formula_def_list != null) {
						formula_def_list.close();
					}
		
		}
		try{
			formula_catalog_list = getClass().getClassLoader().getResourceAsStream("resources/glformula/rpt_formulas_catalog_list.json");
			if (formula_catalog_list != null) {
				formula_catalog = IOUtils.toString(formula_catalog_list);
			}
		}
		
		finally {
			if (formula_catalog_list != null) {
				formula_catalog_list.close();
			}

		}
		
		Map<String, String> configMap = new HashMap<String, String>();
		        
		if (StringUtils.isNotEmpty(formula_def) && StringUtils.isNotEmpty(formula_catalog) ) {
			configMap.put("formula_catalog_list", formula_catalog);
			configMap.put("formula_def_list", formula_def);
		        }
		return JSONUtils.toString(configMap);
	}


}
