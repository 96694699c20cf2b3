/*
 * Splits a string of the form number;title;text into three public fields, and throws an exception
 * whose message is the whole input if the string is malformed.
 */
package mapy;

class Option{
   public String number;
   public String title;
   public String text;

   /** Uloží item tvaru číslo;titulek;text */
   public Option(String s)throws Exception{
       try{
           String rest = s;
           int index = rest.indexOf(";");
           number = rest.substring(0, index);
           rest = rest.substring(index+1);
           index = rest.indexOf(";");
           title = rest.substring(0, index);
           rest = rest.substring(index+1);
           // Any later semicolons stay in text, so "1;A;b;c" gives text "b;c".
           text = rest;

       }catch(Exception e){
           throw new Exception(s);
       }
   }
}
