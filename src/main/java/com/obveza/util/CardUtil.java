/*
 * Validates card numbers by their Luhn check digit and masks card-like digit runs in free text.
 * stripCardNumbers finds candidates by pattern, confirms each through isValidCardNumber and
 * calculateCheckDigit, and masks only those that pass.
 */
package com.obveza.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardUtil {

    /**
     * Entry d holds the digit sum of 2*d, e.g. entry 7 is 1+4 = 5.
     */
    private static int[] theConversionTable = {0,2,4,6,8,1,3,5,7,9};

    public static boolean isValidCardNumber(final String cardNumber){
        if(StringUtil.isEmpty(cardNumber)){
            return false;
        }
        int checkDigit = calculateCheckDigit(cardNumber);
        if(checkDigit == -1){
            return false;
        }else{
            try{
                int lastDigit = Integer.parseInt(cardNumber.substring(cardNumber.length() - 1, cardNumber.length()));
                if(lastDigit == checkDigit) return true;
                else return false;
            }catch(Exception e){
                return false;
            }
        }
    }

    public static int calculateCheckDigit(final String cardNumber){
        if(StringUtil.isEmpty(cardNumber)){
            return -1;
        }
        int checkResult = 0;
        // Walks leftward from the digit before the last, doubling that one and every second one to
        // its left. For 79927398713 the sum is 67, so the check digit is 10-7 = 3.
        for(int i = cardNumber.length() - 2; i >= 0; i--){
            int digit = 0;
            try{
                digit = Integer.parseInt(cardNumber.substring(i, i + 1));
            }catch(Exception ex){
                return -1;
            }
            if((cardNumber.length() - 2 - i)%2 == 0){
                checkResult += theConversionTable[digit];
            }else{
                checkResult += digit;
            }
        }
        int checkDigit = checkResult%10;
        if(checkDigit == 0){
            return checkDigit;
        }else{
            return 10 - checkDigit;
        }
    }

    public static String stripCardNumbers(String msg){
        if(msg == null){
            return msg;
        }
        // Too short for any candidate run, the shortest of which has 14 digits.
        if(msg.length() < 13){
            return msg;
        }
        // Group 1 captures the leftmost run of 14, 15 or 16 digits with a recognised prefix,
        // allowing spaces or dashes between digits.
        String cardNumberMatchRegex = "(?s).*?(3[ -]*[74][ -]*(?:\\d[ -]*){12}\\d|3[ -]*[0689][ -]*(?:\\d[ -]*){11}\\d|3[ -]*5[ -]*(?:\\d[ -]*){13}\\d|5[ -]*[1-5][ -]*(?:\\d[ -]*){13}\\d|4[ -]*(?:\\d[ -]*){14}\\d).*";        
        Pattern pattern = Pattern.compile(cardNumberMatchRegex);
        Matcher matcher = pattern.matcher(msg);
        while(matcher.matches()){
            int start = matcher.start(1);
            int end = matcher.end(1);
            String cardNumber = msg.substring(start, end);
            cardNumber = cardNumber.replace(" ", "").replace("-", "");
            if(isValidCardNumber(cardNumber)){
                char[] cardNumberChars = cardNumber.toCharArray();
                // Keeps the first six and last three digits; a 16-digit number gets dots at
                // indexes 6 to 12.
                for(int i = 6; i < cardNumberChars.length - 3; i++){
                    cardNumberChars[i] = '.';
                }
                msg = msg.substring(0, start) + new String(cardNumberChars) + msg.substring(end);
                // Rescans from the start; the dots break the masked run so it is not matched
                // again.
                matcher = pattern.matcher(msg);
            }else{
                // Resumes the search after a run that fails the check.
                matcher = matcher.region(end, msg.length());
            }
        }
        return msg;
    }
}
