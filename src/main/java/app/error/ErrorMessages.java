/*
 * Turns an internal error code from 1 to 24 into a display string by running two parallel switches
 * on the same code: the first picks a public numeric code, the second picks the message text.
 * Adding a code means adding a case to both switches, or one of the defaults throws for it.
 */
package app.error;

public abstract class ErrorMessages
{
  public static final String getErrorMessage(int code)
  {
    StringBuilder builder = new StringBuilder();
    builder.append("[Error code ");
    int i;
    // Codes 1 to 6 give 1000 to 1005, 7 and 8 give 2000 and 2001, 9 gives 3000, 10 gives 4000, 11
    // to 15 give 6000 to 6004, and 18 to 24 give 6007 to 6013.
    switch (code) {
        default: 
          // Codes outside 1 to 24 throw NullPointerException before anything is returned; the
          // throw also keeps i definitely assigned for the append below.
          throw new NullPointerException();
        case 1: 
          i = 1000;
          break;
        case 2: 
          i = 1001;
          break;
        case 3: 
          i = 1002;
          break;
        case 4: 
          i = 1003;
          break;
        case 5: 
          i = 1004;
          break;
        case 6: 
          i = 1005;
          break;
        case 7: 
          i = 2000;
          break;
        case 8: 
          i = 2001;
          break;
        case 9: 
          i = 3000;
          break;
        case 10: 
          i = 4000;
          break;
        case 11: 
          i = 6000;
          break;
        case 12: 
          i = 6001;
          break;
        case 13: 
          i = 6002;
          break;
        case 14: 
          i = 6003;
          break;
        case 15: 
          i = 6004;
          break;
        // Codes 16 and 17 share the public number 6006 but keep distinct messages in the second
        // switch.
        case 16: 
        case 17: 
          i = 6006;
          break;
        case 18: 
          i = 6007;
          break;
        case 19: 
          i = 6008;
          break;
        case 20: 
          i = 6009;
          break;
        case 21: 
          i = 6010;
          break;
        case 22: 
          i = 6011;
          break;
        case 23: 
          i = 6012;
          break;
        case 24: 
          i = 6013;
    }
    // For code 7, i is 2000 and the second switch appends its text, producing "[Error code 2000]
    // Missing required tag".
    builder.append(i);
    builder.append("] ");
    // Its default can never be reached, since the first switch has already thrown for any code
    // outside 1 to 24.
    switch (code) {
        default: 
          throw new NullPointerException();
        case 1: 
          builder.append("Invalid API token");
          break;
        case 2: 
          builder.append("Missing user identifier");
          break;
        case 3: 
          builder.append("Service unavailable");
          break;
        case 4: 
          builder.append("Missing header");
          break;
        case 5: 
          builder.append("Network timeout");
          break;
        case 6: 
          builder.append("Unknown network error");
          break;
        case 7: 
          builder.append("Missing required tag");
          break;
        case 8: 
          builder.append("There is no content available for this placement");
          break;
        case 9: 
          builder.append("Missing attribute");
          break;
        case 10: 
          builder.append("Invalid reward identifiers");
          break;
        case 11: 
          builder.append("Not initialized");
          break;
        case 12: 
          builder.append("Missing API token");
          break;
        case 13: 
          builder.append("Unable to present UI");
          break;
        case 14: 
          builder.append("Unable to create UI");
          break;
        case 15: 
          builder.append("Unable to decode TRError JSON");
          break;
        case 16: 
          builder.append("Reward delegate was de-allocated or not set");
          break;
        case 17: 
          builder.append("Bad or missing custom parameters");
          break;
        case 18: 
          builder.append("Missing application context");
          break;
        case 19: 
          builder.append("Missing placement tag");
          break;
        case 20: 
          builder.append("Missing content callback");
          break;
        case 21: 
          builder.append("SDK not ready");
          break;
        case 22: 
          builder.append("Initialization timeout. SDK not ready");
          break;
        case 23: 
          builder.append("Invalid Survey Id for placement");
          break;
        case 24: 
          builder.append("No surveys for placement");
    }
    return builder.toString();
  }
}
