-- Seed of the back-office stand-in: one agent who can sign in (sami / orange2024), a second agent,
-- their group (first call, selfie, a wheel), wheel prizes, offers, SIMs, a blacklisted CIN,
-- notices and some history.
INSERT INTO TTN__GROUPE (nom, firstcall, selfi, seq, id_roues) VALUES ('Tunis Nord', 1, 1, 0, 1);
INSERT INTO TTN__ANIMATEUR (nom, login, password, id_groupe) VALUES
  ('Sami', 'sami', 'orange2024', 1), ('Amel', 'amel', 'amel2024', 1);
INSERT INTO TTN__LOT (id_roue, titre, poids) VALUES
  (1, '5 DT', 3), (1, 'Casquette', 2), (1, '10 DT', 1), (1, 'T-shirt', 2), (1, 'Stylo', 4), (1, 'Merci', 4);
INSERT INTO TTN__OFFRE (titre, type_sim) VALUES
  ('Hayya 5', 'Préactivée'), ('Hayya 10', 'Préactivée'), ('Sahbi', 'Préactivée'),
  ('Forfait 20', 'Blanche'), ('Forfait 40', 'Blanche');
INSERT INTO TTN__SIM (iccid, type_sim, id_offre) VALUES
  ('893210010000000001', 'Préactivée', 2), ('893210010000000002', 'Blanche', 4);
INSERT INTO TTN__BLACKLIST (cin) VALUES ('09999999');
INSERT INTO TTN__POINTAGE (id_user, type, timestamp) VALUES (1, 0, 1700000000000);
INSERT INTO TTN__NOTIF (idUser, typ, iccid, cin, numero, etat, date, mon) VALUES
  (1, 0, '893210010000000101', '08123456', '22123456', 1, 1700000100000, 10),
  (1, 0, '893210010000000102', '08123457', '22123457', 1, 1700000200000, 9999),
  (1, 0, '893210010000000103', '08123458', NULL, 3, 1700000300000, NULL),
  (1, 1, 'Promo Hayya 10', NULL, NULL, 1, 1700000400000, NULL);
INSERT INTO TTN__VENTE (idUser, iccd, cin, sim, offre, numero, auto, date, etat) VALUES
  (1, '893210010000000201', '07111222', 'Préactivée', 'Hayya 5', '22111222', 0, 1700001000000, 1);
INSERT INTO TTN__PORTABILITE (idUser, iccd, cin, sim, offre, date, etat) VALUES
  (1, '893210010000000202', '07333444', 'Blanche', 'Forfait 20', 1700002000000, 0);
INSERT INTO TTN__LUCKYWHEEL (id_user, tel, playd, win, timestamp) VALUES (1, '22555666', 1, 'Casquette', 1700003000000);
