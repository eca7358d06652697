grammar CGA;

options {
  language = Java;
  output = AST;
  ASTLabelType = CommonTree;
  // Token and tree types the code hard-codes are pinned in src/main/antlr3/imports/CGAVocab.tokens.
  tokenVocab = CGAVocab;
}

tokens {
  ATTR = 'attr';
  CONST = 'const';
  VERSION = 'version';
  ELSE = 'else';
  TRUE = 'true';
  FALSE = 'false';
  ARROW = '-->';
  ASSIGN = '=';
  COMMA = ',';
}

@header { package com.talmetra.lang.cga.parser; }
@lexer::header { package com.talmetra.lang.cga.parser; }

@members {
  // true when the next tokens start a definition (name, parameter list, '-->' or '='): it ends an operation list
  private boolean definitionAhead() {
    int i = 1;
    if (input.LA(i++) != ID)
      return false;
    if (input.LA(i) == LPAREN) {
      while (input.LA(++i) == ID || input.LA(i) == COMMA)
        ;
      if (input.LA(i++) != RPAREN)
        return false;
    }
    return input.LA(i) == ARROW || input.LA(i) == ASSIGN;
  }
}

// a file: version, imports, styles and definitions
cga
  : statement* EOF -> ^(UNIT statement*)
  ;

statement
  : VERSION^ STRING
  | IMPORT^ ID COLON! STRING ( LPAREN! ID ( ','! ID )* RPAREN! )?
  | STYLE^ ID
  | definition
  ;

definition
  : annotation* ( ATTR ID '=' expr -> ^(ATTR ID expr annotation*)
                | CONST ID '=' expr -> ^(CONST ID expr annotation*)
                | ID params ( '-->' ruleBody -> ^(RULE ID params ruleBody annotation*)
                            | '=' expr -> ^(FUNC ID params expr annotation*) ) )
  ;

params
  : ( LPAREN ( ID ( ',' ID )* )? RPAREN )? -> ^(PARAMS ID*)
  ;

annotation
  : '@' ID ( LPAREN ( annotationArg ( ',' annotationArg )* )? RPAREN )? -> ^(ANNOTATION ID annotationArg*)
  ;

annotationArg
  : ( ID '=' ) => ID '=' expr -> ^(ASSIGN_ARG ID expr)
  | expr
  ;

// rule bodies
ruleBody
  : CASE^ expr COLON! operations ( CASE! expr COLON! operations )* elseBranch
  | PERCENTAGE COLON operations ( PERCENTAGE COLON operations )* elseBranch? -> ^(PROB_RULE ( PERCENTAGE operations )+ elseBranch?)
  | operations
  ;

elseBranch
  : ELSE COLON operations -> ^(ELSE_BRANCH operations)
  ;

operations
  : ( { !definitionAhead() }?=> operation )* -> ^(OPS operation*)
  ;

operation
  : ID^ ( LPAREN! ( expr ( ','! expr )* )? RPAREN! )?
  | NIL
  | LBRACKET
  | RBRACKET
  | COMP LPAREN ID RPAREN '{' compPart ( '|' compPart )* '}' -> ^(COMP COMP_TYPE[$ID] compPart+)
  | SPLIT LPAREN ID RPAREN splitParts -> ^(SPLIT SPLIT_AXIS[$ID] splitParts)
  | SET LPAREN ID ',' expr RPAREN -> ^(SET SET_ATTR[$ID] expr)
  ;

compPart
  : ID COLON operations -> ^(COMP_PART COMP_SELECTOR[$ID] operations)
  | ID '=' operations -> ^(COMBINE_PART COMP_SELECTOR[$ID] operations)
  ;

splitParts
  : '{' splitPart ( '|' splitPart )* '}' ( '*' -> ^(REPEAT splitPart+) | -> splitPart+ )
  ;

splitPart
  : splitSize COLON operations -> ^(COLON splitSize operations)
  | splitParts
  ;

splitSize
  : '~' expr -> ^(SIZE '~' expr)
  | '\'' expr -> ^(SIZE '\'' expr)
  | expr
  ;

// expressions
expr
  : andExpr ( '||'^ andExpr )*
  ;

andExpr
  : equality ( '&&'^ equality )*
  ;

equality
  : relation ( ( '=='^ | '!='^ ) relation )*
  ;

relation
  : additive ( ( '<'^ | '<='^ | '>'^ | '>='^ ) additive )*
  ;

additive
  : multiplicative ( ( '+'^ | '-'^ ) multiplicative )*
  ;

multiplicative
  : unary ( ( '*'^ | '/'^ | '%'^ ) unary )*
  ;

unary
  : m='-' unary -> ^(NEG[$m] unary)
  | '!'^ unary
  | postfix
  ;

postfix
  : ( primary -> primary ) ( LBRACKET i=expr ( ',' j=expr )? RBRACKET -> ^(INDEX $postfix $i $j?) )*
  ;

primary
  : NUMBER
  | STRING
  | TRUE
  | FALSE
  | ID^ ( LPAREN! ( expr ( ','! expr )* )? RPAREN! )?
  | LPAREN! expr RPAREN!
  | ( LBRACKET expr COLON ) => LBRACKET expr ( COLON expr )+ RBRACKET -> ^(SEQUENCE expr+)
  | LBRACKET ( expr ( ( ',' | ';' ) expr )* )? RBRACKET -> ^(ARRAY expr*)
  ;

// lexer: keywords before ID
CASE : 'case' ;
COMP : 'comp' ;
IMPORT : 'import' ;
NIL : 'NIL' ;
SET : 'set' ;
SPLIT : 'split' ;
STYLE : 'style' ;
COLON : ':' ;
LPAREN : '(' ;
RPAREN : ')' ;
LBRACKET : '[' ;
RBRACKET : ']' ;
ID : ( 'a'..'z' | 'A'..'Z' | '_' ) ( 'a'..'z' | 'A'..'Z' | '0'..'9' | '_' | '.' | '$' )* ;
NUMBER : ( '0'..'9' )+ ( '.' ( '0'..'9' )* )? ( ( 'e' | 'E' ) ( '+' | '-' )? ( '0'..'9' )+ )? ( '%' { $type = PERCENTAGE; } )? ;
STRING : '"' ( ~( '"' | '\\' | '\n' | '\r' ) | '\\' . )* '"' ;
COMMENT : ( '//' ~( '\n' | '\r' )* | '/*' ( options { greedy = false; } : . )* '*/' ) { $channel = HIDDEN; } ;
WS : ( ' ' | '\t' | '\r' | '\n' | '\f' )+ { $channel = HIDDEN; } ;
