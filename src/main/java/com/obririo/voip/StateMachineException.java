/*
 * An unchecked exception type whose four constructors hand a message, a cause, both or neither
 * straight to RuntimeException, so code that throws it needs no throws clause.
 */
package com.obririo.voip;

public class StateMachineException extends RuntimeException
{

    public StateMachineException()
    {
        super();
    }

    public StateMachineException(String detailMessage)
    {
        super(detailMessage);
    }

    public StateMachineException(String detailMessage,
                                 Throwable throwable)
    {
        super(detailMessage,
              throwable);
    }

    public StateMachineException(Throwable throwable)
    {
        super(throwable);
    }
}
