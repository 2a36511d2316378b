package com.lanrito.wcap.commands.TransNet;

import net.sf.json.JSONObject;

public abstract class TransNetParser {
	protected final int NORMTIMEOUT = 1000;
	protected final String NORMEXPECT = ">";
	protected final String NORMREGEX = "\r|  | ";
	

	
	
	protected JSONObject parseStats(String newStat[], int amountFirst, int amountSecond, int off){
		
		JSONObject temp = new JSONObject();
		String firstString = "";
		String secondString = "";
		if ((newStat[1].trim().equals("NOT")||newStat[1].trim().equals("SELECTED")) || (newStat[2].trim().equalsIgnoreCase("n/a")))
		{
			for(int i = 0; i < amountFirst && i < newStat.length; i++){
				firstString+=newStat[i].trim()+" ";
			}
			
			return addNotAvailable(firstString);
		}
		
		int place = off;
		for(int i = off; i < amountFirst+off && i < newStat.length; i++){
			firstString+=newStat[i].trim()+" ";
			if (i+1 >= amountFirst+off){
				place = i+1;
			}
			
		}
		
		
		for(int i = place; i < amountSecond+place && i < newStat.length; i++){
			if (!newStat[i].trim().equals(">")){
				secondString+= newStat[i].trim()+" ";
			}
			
		}
		temp.put(firstString.trim(), secondString.trim().replaceAll(",", "?"));
		return temp;
	}
	
	
	
	@SuppressWarnings("unchecked")
	protected JSONObject addNotAvailable(String statName){
		JSONObject temp = new JSONObject();
		temp.put(statName.trim(), "NOT AVAILABLE");
		return temp;
	}
	
	
}
