/*
 * Implements the wizard chat command, which is offered only to users who are already wizards and
 * grants wizard status to each named user.
 */
package cchat.server;

import cchat.api.ChatChannel;
import cchat.api.ChatCommand;
import cchat.api.ChatSession;
import cchat.api.ChatUser;

public class WizardCommand
    implements ChatCommand
{
    public String[] getKeywords()
    {
        String keys[];

        keys = new String[1];

        keys[0] = "wizard";

        return(keys);
    }

    public String getArguments()
    {
        return("User");
    }

    public String getHelpText()
    {
        return("grant User access to wizard commands and privileges");
    }

     public boolean availableTo(ChatUser src)
     {
         return(src.isWizard());
     }

    public void processCommand(ChatSession cs,ChatChannel c,ChatUser src,String args[])
    {
        if(args.length <= 1)
            return;

         ChatUser u;

        // Names start at args[1]. A name findUser cannot match is skipped, and a user who is
        // already a wizard is not saved again.
        for(int i = 1; i < args.length; i++)
        {
             u = cs.findUser(args[i]);
            if(u != null)
            {
                if(!u.isWizard())
                {
                    u.setWizard(true);
                    u.saveData();
                }
            }
        }
    }
}
