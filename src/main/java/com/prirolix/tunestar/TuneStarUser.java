package com.prirolix.tunestar;

/**
 * Holds one account's ids, subscription type, credit and login data. The constructors never set
 * facebookId, so it stays null until setFacebookId is called.
 */
public class TuneStarUser {
	/**
	 * Shared instance. Nothing in this class assigns it.
	 */
	public static TuneStarUser user;
	
	private int userId, zeezeeId, days, credit;
	private String userName, aboType, password, facebookId, cookie, nickName;
	
	/* Constructor */
	public TuneStarUser(String userId, String zeezeeId, String userName, String aboType, String password,
			int credit, int days, String cookie, String nickName){
		try{
			// A null, empty or non-numeric id string makes parseInt throw, and the id falls back
			// to -1. zeezeeId below follows the same rule.
			this.userId = Integer.parseInt(userId);
		}
		catch(NumberFormatException e){
			this.userId = -1;
		}
		try{
			this.zeezeeId = Integer.parseInt(zeezeeId);
		}
		catch(NumberFormatException e){
			this.zeezeeId = -1;
		}

		this.userName = userName;
		this.aboType = aboType;
		this.password = password;
		this.days = days;
		this.credit = credit;
		this.cookie = cookie;
		this.nickName = nickName;
	}
	
	/* Constructor */
	public TuneStarUser(int userId, int zeezeeId, String userName, String aboType, String password,
			int credit, int days, String cookie, String nickName){
		this.userId = userId;
		this.zeezeeId = zeezeeId;
		this.userName = userName;
		this.aboType = aboType;
		this.password = password;
		this.days = days;
		this.credit = credit;
		this.cookie = cookie;
		this.nickName = nickName;
	}
	
	/* Get user ID */
	public int getUserId(){
		return this.userId;
	}
	
	/* Get user ID as String */
	public String getStringUserId(){
		// Returns "-1" when the id string could not be parsed.
		return (new Integer(this.userId)).toString();
	}
	
	/* Get zeezee ID */
	public int getZeeZeeId(){
		return this.zeezeeId;
	}
	
	/* Get credit */
	public int getCredit(){
		return this.credit;
	}
	
	/* Get days */
	public int getDays(){
		return this.days;
	}
	
	/* Get user name */
	public String getUserName(){
		return this.userName;
	}
	
	/* Get abotype */
	public String getAboType(){
		return this.aboType;
	}
	
	/* Get nickname */
	public String getNickName(){
		return this.nickName;
	}
	
	/* Set nickname of user */
	public void setNickName(String nickName){
		this.nickName = nickName;
	}
	
	/* Get facebook ID */
	public String getFacebookId(){
		return this.facebookId;
	}
	
	/* Set facebook ID */
	public void setFacebookId(String facebookId){
		this.facebookId = facebookId;
	}
	
	/* Get password */
	public String getPassword(){
		return this.password;
	}
	
	/* Set password */
	public void setPassword(String password){
		this.password = password;
	}
	
	/* Set credit */
	public void setCredit(int newCredit){
		this.credit = newCredit;
	}
	
	/* Check whether user has Gold or Platin */
	public boolean isGoldOrPlatin(){
		boolean status = false;
		if(this.aboType == null){
			status = false;
		}
		else{
			// Matching ignores case, so "GOLD" and "Platin" both count. A null type is never gold
			// or platin.
			if(this.aboType.compareToIgnoreCase("gold") == 0 || this.aboType.compareToIgnoreCase("platin") == 0){
				status = true;
			}
		}
		return status;
	}
	
	/* Decrement credit */
	public void updateCredit(){
		// There is no lower bound, so calling this at a credit of 0 leaves -1.
		this.credit--;
	}
	
	/* Check whether user has Platin */
	public boolean isPlatin(){
		boolean status = false;
		if(this.aboType == null){
			status = false;
		}
		else{
			if(this.aboType.compareToIgnoreCase("platin") == 0){
				status = true;
			}
		}
		return status;
	}
	
	/* Check whether user has Bronze */
	public boolean isBronze(){
		boolean status = false;
		if(this.aboType == null){
			status = false;
		}
		else{
			if(this.aboType.compareToIgnoreCase("bronze") == 0){
				status = true;
			}
		}
		return status;
	}
	
	/* Check whether user has no abo */
	public boolean isOff(){
		// A null type returns false here, so a user with no type matches neither this nor any tier
		// check.
		boolean status = false;
		if(this.aboType == null){
			status = false;
		}
		else{
			if(this.aboType.compareToIgnoreCase("no abo") == 0){
				status = true;
			}
		}
		return status;
	}
	
	/* Get cookie */
	public String getCookie(){
		return this.cookie;
	}
}
