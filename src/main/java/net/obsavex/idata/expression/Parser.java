/*
 * Compiles an infix expression into a reverse-Polish element list using a shunting-yard scheme
 * extended for function calls and conditional jumps. compile rewrites a few keywords and hands the
 * text to parseTokens, which walks the tokeniser's tokens once. Operands go straight to the output
 * list, while operators, groups, functions and conditionals wait on a token stack managed through
 * OperatorStack. A frame stack tracks the function whose arguments are being read, and a jump
 * stack holds emitted false-branch operators whose jump targets are filled in once the end of
 * their branch is known. The result is a CompiledExpression holding both the raw tokens and the
 * RPN list.
 */
package net.obsavex.idata.expression;

import java.util.List;
import java.util.Stack;

import org.apache.commons.lang3.StringUtils;

public class Parser {	

	/**
	 * Strips every "fn:" prefix, renames string-length and string-join to length and join, and
	 * turns space-delimited or/and into || and &&, so "a or b" becomes "a || b"; a null input
	 * compiles as the empty string. These are plain substring replacements, so they also apply
	 * inside quoted literals.
	 */
	public static CompiledExpression compile(String psExpr) throws Exception
	{
		ITokeniser MParser=new MathParser();
		String strExpr=(psExpr != null) ? psExpr.replace("fn:", "") : "";
		strExpr = strExpr.replace("string-length", "length");
		strExpr = strExpr.replace("string-join", "join");
		strExpr = strExpr.replace(" or ", " || ");
		strExpr = strExpr.replace(" and ", " && ");

		return parseTokens(MParser,strExpr,false);
	}

	
	/**
	 * Per-call bookkeeping: stackMark is the jump-stack depth when the frame was opened,
	 * argTokenCount counts tokens seen in the current argument, and function is the call being
	 * built, null for the top level and for plain parentheses.
	 */
	private static class FunctionFrame
	{
		int stackMark;
		int argTokenCount;
		RpnFunction function;
	}
	
   /**
    * Each token kind either goes straight to oRpnList, waits on a stack, or unwinds stacks;
    * jump-stack entries point back into oRpnList through getOpIndex and conditional gotos are
    * output indices, so the list is only ever appended to.
    */
   static CompiledExpression parseTokens(ITokeniser pTokeniser,String psExpression,boolean pParseContext) throws Exception
   {
	   Stack<RpnToken> oTokenStack=new Stack<RpnToken>();
	   Stack<RpnToken> oJumpStack=new Stack<RpnToken>();
	   Stack<FunctionFrame> oFunctionStack=new Stack<FunctionFrame>();
	  
	   // The root frame has no function, so operands at top level leave argTokenCount untouched.
	   FunctionFrame oFnframe=new FunctionFrame();
	   CompiledExpression oExpr= new CompiledExpression();
	   List<RpnElement> oRpnList=oExpr.getRpnElements();
	   OperatorStack oOpStack=new OperatorStack(oTokenStack,pTokeniser,oRpnList);
	   oFnframe.stackMark=0;
	   oFnframe.argTokenCount=0;
	   oFnframe.function=null;
	   
	   String strExpr=psExpression.replace("fn:", "");
	   List<RpnToken> oExprTokens=pTokeniser.Tokenise(strExpr);
	   oExpr.setTokens(oExprTokens);

	   int i=0;
	       
	   for( ;i<oExprTokens.size(); i+=1)
	    {
	        RpnToken oToken = oExprTokens.get(i);
	        switch (oToken.getElementType())
	        {
	            case Literal:
	            case HexLiteral:
	            case UCLiteral:
	            case Constant:
	                 oRpnList.add(oToken);
	                 // Counting any token in the current argument is what lets the comma case tell
	                 // an empty argument, as in f(,c), from a filled one.
	                 if (oFnframe.function != null) oFnframe.argTokenCount+= 1;
	                 break;
	            case Identifier:
	                 oRpnList.add(oToken);
	                 if (oFnframe.function != null) oFnframe.argTokenCount+= 1;                      
	                 break;
	            case Function:
	                 // A nested call counts as one token of the enclosing argument before its own
	                 // frame replaces oFnframe; the old frame is saved with the current jump depth
	                 // so jumps opened inside the call can be resolved when it closes.
	                 if (oFnframe.function != null) oFnframe.argTokenCount+= 1;
	                 oFnframe.stackMark=oJumpStack.size();
	                 oFunctionStack.push(oFnframe);
	                 oFnframe=new FunctionFrame();
	                 oFnframe.argTokenCount=0;
	                 oFnframe.function=new RpnFunction(oToken);
	                 // The Function token itself sits on the token stack as the group boundary, so
	                 // the matching GroupEnd pops it directly.
	                 oTokenStack.push(oToken);
	                 break;
	            case Argument:
	                 if (oFnframe.function == null) throw new Exception("No matching Function token for Argument token");
	                 // argCount rises once per comma, so f(a,b) reaches 1 here and the closing
	                 // parenthesis adds the last argument to make 2.
	                 oFnframe.function.argCount+= 1;
	                 //if 'function argument' is a null argument then generate token. This happens for function f(,c) or f(c,)
	                 if (oFnframe.argTokenCount == 0) oRpnList.add(new RpnToken());                                                            
	                 oFnframe.argTokenCount=0;
	                 // Emits every operator of the finished argument down to the nearest function
	                 // or group boundary.
	                 oOpStack.popOperators(true);
	                 // After unwinding, the top must be the call's own Function token; a bare
	                 // GroupStart is tolerated only when the current call is min or max, and any
	                 // other case is an error.
	                 if (oTokenStack.peek().getElementType() != ElementType.Function)
	                 {
	                     String strFName=oFnframe.function.getStrValue();
	                     if (!("min".equals(strFName) || "max".equals(strFName)) || oTokenStack.peek().getElementType() != ElementType.GroupStart)
	                          throw new Exception("No matching function for argument");
	                 }
	                 //Now that comma operator has been executed clear Goto list
	                 while (oJumpStack.size() > 0)
	                 {
	                     ((RpnOperator)oRpnList.get(oJumpStack.pop().getOpIndex())).setCondGoto( oRpnList.size());
	                 } 
	                 break;
	            case GroupStart:
	                 // Plain parentheses get their own frame with no function so GroupEnd can pop
	                 // frames uniformly and resolve only jumps opened inside the group; oFnframe
	                 // stays the enclosing call's frame.
	                 oTokenStack.push(oToken);
	                 FunctionFrame oGroupFrame=new FunctionFrame();
	                 oGroupFrame.stackMark=oJumpStack.size();
	                 oFunctionStack.push(oGroupFrame);
	                 break;
	            case GroupEnd:
	                 // Unwind to the boundary, then inspect what closed it: a GroupStart is
	                 // dropped, a Function is emitted with its final argument counted, and an open
	                 // conditional or anything else is an error.
	                 oOpStack.popOperators(true);
	                 ElementType eType=ElementType.Null;
	                 if (oTokenStack.size() > 0)
	                 {
	                     oToken = oTokenStack.pop();
	                     eType = oToken.getElementType(); //save the type of top token
	                 }
	                 //if "(", we'll just discard
	                 if (eType != ElementType.GroupStart)
	                 {
	                     if (eType == ElementType.Function)
	                     {
	                         // The last argument has no comma after it, so it is counted here only
	                         // if it held a token; f() therefore ends with argCount 0.
	                         if ( oFnframe.argTokenCount > 0) oFnframe.function.argCount+= 1;
	                         oRpnList.add(oFnframe.function);
	                     }
	                     else
	                    	 if(eType == ElementType.CondTrue)throw new Exception("False condition missing from conditional expression");
	                    	 else 
	                    throw new Exception("Unmatched perentheses: " + strExpr);
	                 }
	               
	                 FunctionFrame oPopped=oFunctionStack.pop();
	                 // Only a function restores the caller's frame, because GroupStart never
	                 // replaced oFnframe.
	                 if (eType == ElementType.Function) oFnframe=oPopped;
	                 //Now that function has been executed clear Goto list associated with function. Only clear higher in stack
	               
	                 while (oJumpStack.size() > oPopped.stackMark)
	                 {
	                	// Jumps opened inside a call land on the function element just emitted
	                	// (size-1) so the call still runs; inside a group they land just past the
	                	// group's last element.
	                	RpnOperator oOperator  = (RpnOperator)oRpnList.get(oJumpStack.pop().getOpIndex());
	                     if (eType == ElementType.Function)
	                    	 oOperator.setCondGoto(oRpnList.size()-1);
	                     else
	                    	 oOperator.setCondGoto(oRpnList.size()); 
	                 }
	                 break;
	            case Operator:
	                 oOpStack.pushOperator(oToken);
	                 break;
	            case CondTrue:
	                 // The true-branch token is pushed to bound later pops, marked so
	                 // popOperators(false) stops at it, and its operator is also emitted at once
	                 // ahead of its branch; the output index is stored on the token so CondFalse
	                 // can patch the jump target.
	                 oOpStack.pushOperator(oToken);
	                 oOpStack.mark();
	                 RpnOperator oTrueCondition =pTokeniser.CreateOperator(oToken);
	                 oToken.setOpIndex( oRpnList.size());
	                 oRpnList.add( oTrueCondition);
	                 break;
	            case CondFalse:
	                 //Following else
	                 oOpStack.popOperators(false);//Pop Operators until Conditional Start marker if it exists on the stack
	                 // The false-branch operator is emitted at the end of the true branch and
	                 // parked on the jump stack until the end of the false branch is known.
	                 RpnOperator oFalseCondition = pTokeniser.CreateOperator(oToken);
	                 oToken.setOpIndex(oRpnList.size());
	                 oRpnList.add(oFalseCondition);
	                 oJumpStack.push(oToken);
	                 ElementType eTopType=ElementType.Null;
	                 if (oTokenStack.size() > 0)
	                 {
	                     oToken = oTokenStack.pop();
	                     eTopType = oToken.getElementType(); //save the type of top token
	                 }
	                 if (eTopType != ElementType.CondTrue) throw new Exception("True condition missing from conditional expression");
	                 ((RpnOperator)oRpnList.get( oToken.getOpIndex())).setCondGoto(  oRpnList.size());                      
	                 break;
	            case Assignment:
	                 // Assignment is held on the stack and pushOperator never pops past it, so it
	                 // is emitted after everything to its right.
	                 oTokenStack.push(oToken);
	                 break;
	            default:
	                 throw new Exception("Unknown Token type: " + oToken.toString());                     
	        }
	   }
	  // With pEndOfGroup false this stops at a conditional, a group or function token, or the
	  // marked depth; whatever remains is drained by the loop below.
	  oOpStack.popOperators(false);

	   //Now that end of expression has been reached clear Goto list
	   while( oJumpStack.size() > 0)
	    {
	        ((RpnOperator)oRpnList.get(oJumpStack.pop().getOpIndex())).setCondGoto(oRpnList.size());
	    } 

	    RpnToken oPrevToken;
	    
	    // Every leftover token becomes an operator in stack order; a leftover "(" or true
	    // condition means the expression was never closed.
	    while( oTokenStack.size() != 0)
	    {
	           oPrevToken=oTokenStack.pop();
	           if (StringUtils.equals(oPrevToken.getStrValue(), "("))
	               throw new Exception("Unmatched perentheses: " + strExpr);
	           if (oPrevToken.getElementType() == ElementType.CondTrue)   
	               throw new Exception("False condidtion missing from condition expression");
	           RpnOperator oOperator=pTokeniser.CreateOperator(oPrevToken); 
	           oRpnList.add( oOperator);
	    }
	    
	    return oExpr;
   }

	
	
	/**
	 * Wraps the shared token stack, emitting popped tokens as operators straight into the output
	 * list. markIndex is -1 when no mark is set; otherwise popOperators without pEndOfGroup stops
	 * once the stack shrinks to that size.
	 */
	private static class OperatorStack
	{
	    private Stack<RpnToken> operatorStack;
	    private List<RpnElement> output;
	    private ITokeniser tokeniser;
	    private int markIndex;

	    OperatorStack(Stack<RpnToken> aOperatorStack, ITokeniser aTokeniser, List<RpnElement> aOutput)
	    {
	        operatorStack=aOperatorStack;
	        tokeniser=aTokeniser;
	        output=aOutput;
	        markIndex=-1;
	    }

	    // Mark the current operator position so predecessors are not popped
	    void mark()
	    {
	        // Only the first mark counts; later conditionals leave it in place until popOperators
	        // reaches a group or function boundary at that depth.
	        if (markIndex < 0) markIndex=operatorStack.size()-1;
	    }

	    void pushOperator( RpnToken aToken) throws Exception
	    {          
	        while (operatorStack.size() != 0)
	        {
	            RpnToken oToken = operatorStack.peek();
	            ElementType eTopType=oToken.getElementType();
	            // Pops and emits stacked operators of higher or equal precedence, stopping at a
	            // group, function or assignment; a CondTrue on top stops only another CondTrue. If
	            // - and + share a precedence and are left-associative, a-b+c emits - before + is
	            // pushed, while an equal right-associative operator stays stacked.
	            if (aToken.getPrecedence() > oToken.getPrecedence() || eTopType == ElementType.GroupStart || eTopType == ElementType.Function 
	                  || eTopType == ElementType.Assignment || (eTopType == ElementType.CondTrue && aToken.getElementType() == ElementType.CondTrue) 
	                      || (aToken.getAssociation() == Association.Right && aToken.getPrecedence() == oToken.getPrecedence()) )
	            {
	                  break;
	            }
	            operatorStack.pop();
	            RpnOperator oOperator=tokeniser.CreateOperator(oToken);                
	            output.add(oOperator);
	        }
	        operatorStack.push(aToken);
	    }

	    void popOperators(boolean pEndOfGroup) throws Exception
	    {
	        RpnToken oToken; 
	        
	        while( operatorStack.size() > 0)
	        {
	               oToken=operatorStack.peek();
	               ElementType eTokenType = oToken.getElementType();
	                 // Both modes stop at the nearest GroupStart or Function, leaving it for the
	                 // caller to pop; only the pEndOfGroup false mode also stops at conditional
	                 // tokens or the marked depth, while the true mode emits conditionals as it
	                 // goes.
	                 if(!pEndOfGroup && (operatorStack.size() == markIndex || (eTokenType == ElementType.CondTrue || eTokenType == ElementType.CondFalse)))
	                          break;
	                 else if( eTokenType== ElementType.GroupStart || eTokenType== ElementType.Function)
	               {
	                   //At end of group clear mark if set
	                   if (operatorStack.size() == markIndex) markIndex=-1;                            
	                   break;
	               }
	               RpnOperator oOperator=tokeniser.CreateOperator(operatorStack.pop());
	               output.add(oOperator);
	        }
	    }
	}
	
	
	/**
	 * Compiles two sample expressions, a comparison and a sum of three if calls with string and
	 * numeric branches, discarding the results.
	 */
	public static void main(String[] args) throws Exception
	{
		String s="$REPORT_END_DATE < $v2";
		
		compile(s);
		compile("if( ( $V1 =   'true'   ) ,   '法人或其他组织保证担保'   ,   0   ) +   0   + if( ( $V2 =   'true'   ) ,   '自然人保证担保'   ,   0   ) +   0   + if( ( $V3 =   'true'   ) ,   '抵押或质押担保'   ,   0   ) ");
		
	}
}
