/*
 * Candidate lookup reply; a null errorMessage means the candidate was found, and the whole object
 * is then passed on to ThirdActivity as JSON.
 */
package com.lantatix.darulhudamarkentry;

public class SearchResult {
   public String errorMessage;
   public String photo;
   public String name;
   public String id1;
   public String id2;
   public int id;
   public int refNo;
   public String examCenter;
   public Double mark ;
   public int seconds ;
}
