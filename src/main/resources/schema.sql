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
CREATE TABLE evenements_installations (codeinstallation bigint NOT NULL, numero integer NOT NULL, dateevenement timestamp, ns double precision,
  commentaires text, heureevenement timestamp, codecontact integer, codecampagne integer, diagnostique integer, dateecheance timestamp,
  loginmaj varchar, datemaj timestamp, type varchar, typecampagne integer, PRIMARY KEY (codeinstallation, numero));
CREATE TABLE campagnes (codecampagne integer PRIMARY KEY, loginmaj varchar, codeintervenant varchar);
CREATE TABLE campagnes_sites (codecampagne integer, codesite bigint);
CREATE TABLE campagnes_visites (idvisite bigint PRIMARY KEY, codecampagne integer, codesite bigint, datevisite timestamp, commentaire text,
  loginmaj varchar, datemaj timestamp);
CREATE TABLE lien_stations (typestation integer, idstation varchar, typestationliee integer, idstationliee varchar);
CREATE TABLE stations_piezometrie (id bigint PRIMARY KEY, code varchar);
CREATE TABLE stations_hydrometrie (id bigint PRIMARY KEY, code varchar);
CREATE TABLE stations_pluviometrie (id bigint PRIMARY KEY, code varchar);
CREATE TABLE evenements_piezometrie (idstation bigint, numero integer, dateevenement timestamp, commentaires text, type varchar);
CREATE TABLE evenements_hydrometrie (idstation bigint, numero integer, dateevenement timestamp, commentaires text, type varchar);
CREATE TABLE evenements_pluviometrie (idstation bigint, numero integer, dateevenement timestamp, commentaires text, type varchar);

-- == installation types ==

-- == STEP, industrial sites, territory ==
