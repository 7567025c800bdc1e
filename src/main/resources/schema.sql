-- Tables, columns and functions the service's SQL uses, in the order the positional parsers read them.
SET datestyle = 'ISO, DMY';

-- == shared: users, their rights, parameters ==
CREATE TABLE utilisateurs (login varchar PRIMARY KEY, isadmin varchar(1), codeintervenant integer);
CREATE TABLE utilisateurs_habilitations (login varchar, habilitation varchar);
CREATE TABLE utilisateurs_stations (login varchar, typestation varchar, idstation bigint);
CREATE TABLE parametres (parametre varchar, module varchar, valeur varchar);

-- == pgsse ==

-- == installation ==

-- == installation events and visits ==

-- == installation types ==

-- == STEP, industrial sites, territory ==
